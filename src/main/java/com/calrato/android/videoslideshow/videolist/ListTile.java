/*
 * Base row view for the video list, and factory for the QuickAction popup menus that rows show
 * when tapped. Subclasses fill themselves in setupTile and return their Project from
 * getTileDataItem. quickActionForTileType builds a menu by tile type: Play, Download & Share and
 * Delete for completed tiles, Delete only for errored tiles, and an exception for any other type.
 * setQuickAction(QuickAction) installs a click listener that rebuilds the menu through
 * setQuickAction() on every tap and shows it anchored at the tile. Menu actions send intents to
 * the BackendManager service and ask the hosting VideoSlideshowActivity to refresh.
 */
package com.calrato.android.videoslideshow.videolist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.VideoRender;
import com.calrato.android.slideshowbackend.operations.DownloadVideoRenderOp;
import com.calrato.android.videoslideshow.BackendManager;
import com.calrato.android.videoslideshow.EnvironmentConfig;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.dialogs.Alert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ListTile extends FrameLayout {

    /**
     * Menu last built by setQuickAction(); it is rebuilt on every tap.
     */
    public QuickAction qa;
    public ListTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Builds a new menu on each call. The delete handlers cast context to VideoSlideshowActivity,
     * while Play only checks for it, so context is expected to be that activity.
     */
    public static QuickAction quickActionForTileType(final Context context, final ListTile tile) throws InvalidTileForQuickActionException {
        final QuickAction qa;

        if (tile instanceof CompletedVideoListTile) {

            ActionItem item1 = new ActionItem();
            // Item order matters: the handler below branches on click position, with 0 for play, 1
            // for download and 2 for delete, so reordering items needs matching changes there.
            item1.setTitle("Play");

            ActionItem item2 = new ActionItem();
            item2.setTitle("Download & Share");

            ActionItem item3 = new ActionItem();
            item3.setTitle("Delete");

            qa = new QuickAction(context);
            qa.addActionItem(item1);
            qa.addActionItem(item2);
            qa.addActionItem(item3);


            // The handlers read the tapped tile back through this menu's anchorView.
            final QuickAction action = qa; /* MUST be final */

            qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                @Override
                public void onItemClick(QuickAction quickAction, final int position, int actionId) {
                // The network check gates all three items, including Play and Delete.
                final boolean isNetworkAvailable =  SlideshowBackendUtil.isNetworkAvailable(context);

                    if(!isNetworkAvailable){
                        Alert.alert(context, "No Internet Connection", "You need an Internet connection to play, share, delete or download videos");
                        return;
                    }

                    if (position == 0) { // View

                        Project p = (Project)((CompletedVideoListTile)action.anchorView).getTileDataItem();
                        if (context instanceof VideoSlideshowActivity) {
                            ((VideoSlideshowActivity)context).playVideoFromList(p);

                            // The play event is tracked only when the context is the activity.
                            Tracker.getInstance().trackEvent("videos","play_video","menu_item");

                        }


                    } else if (position == 1) { // Download & Share

                        // Debug builds log the SHA hash of the app's signing certificates.
                        if (EnvironmentConfig.IS_DEBUG_MODE) {
                            try {
                                PackageInfo info = context.getPackageManager().getPackageInfo(
                                        "com.calrato.android.videoslideshow",
                                        PackageManager.GET_SIGNATURES);
                                for (Signature signature : info.signatures) {
                                    // "SHA" is Java's name for SHA-1; one digest per signing
                                    // certificate is logged in Base64 at error level, and lookup
                                    // failures are ignored so the download still proceeds.
                                    MessageDigest md = MessageDigest.getInstance("SHA");
                                    md.update(signature.toByteArray());
                                    ANLog.err(Base64.encodeToString(md.digest(), Base64.DEFAULT));
                                }
                            } catch (PackageManager.NameNotFoundException e) {

                            } catch (NoSuchAlgorithmException e) {

                            }
                        }

                        long bytesAvailable = DownloadVideoRenderOp.bytesAvailableInExternalStorage();
                        // Only exactly zero bytes blocks the download; any positive amount
                        // continues whatever the video's size.
                        if (bytesAvailable == 0) {
                            Alert.alert(context, "Storage Not Available", "Please install an SD card or delete unused files on your SD card to make room for a downloaded video.");
                            return;
                        }

                        CompletedVideoListTile cvlt = (CompletedVideoListTile)action.anchorView;
                        Project p = (Project) cvlt.getTileDataItem();
                        // Queried again at tap time rather than taken from the tile's vidRender,
                        // so the current database state decides.
                        final VideoRender bestVidRender = ORMHelper.videoRenderDao.queryForBestFinalVideoRender(p);

                        // The download runs in BackendManager, started through the application
                        // context.
                        if(bestVidRender != null && bestVidRender.getDirectedVideo().playPageUrl != null){
                            // Start download service
                            Intent startDownloadVideoRenderServiceIntent = new Intent(context.getApplicationContext(), BackendManager.class);
                            startDownloadVideoRenderServiceIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_DOWNLOAD_VIDEO");
                            // Passing the render as an extra requires VideoRender to be Parcelable
                            // or Serializable.
                            startDownloadVideoRenderServiceIntent.putExtra("kVIDEO_RENDER", bestVidRender);
                            context.getApplicationContext().startService(startDownloadVideoRenderServiceIntent);
                        }else{
                            // A missing render, or one without a play page URL, is only logged;
                            // the user sees no alert.
                            ANLog.err("Cannot share video for project " + p + "\nThe best video render can't be played: " + bestVidRender);
                        }

                    } else if (position == 2) { // Delete

                        // Build dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // The quotes add 2 characters, so a 48-character title gives exactly 50
                        // and is kept, while a 49-character title gives 51 and is replaced by
                        // "Video".
                        String title = "\"" + ((CompletedVideoListTile)tile).getTitle() + "\"";
                        if (title.length() > 50) {
                            title = "Video"; // If it's too long, get rid of it and just display 'Video'
                        }
                        builder.setTitle("Delete " + title + "?")
                                .setMessage("Are you sure you want to delete your video?")
                                .setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Project p = (Project)((CompletedVideoListTile)action.anchorView).getTileDataItem();
                                        // Marking locally and refreshing first removes the row at
                                        // once; the remote delete then runs in the service.
                                        ORMHelper.projectDao.markProjectForDeletion(p); // Mark the project for deletion
                                        ((VideoSlideshowActivity)context).refreshList();

                                        // Delete the project remotely
                                        Intent deleteProjectIntent = new Intent (context, BackendManager.class);
                                        deleteProjectIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_DELETE_PROJECT");
                                        deleteProjectIntent.putExtra("kPROJECT_ID", p.id);
                                        context.getApplicationContext().startService(deleteProjectIntent);

                                        // Cancel all previously backgrounded syncs
                                        Intent cancelSyncIntent = new Intent(context, BackendManager.class);
                                        // Sent after the delete request, asking the service to
                                        // cancel any pending background syncs.
                                        cancelSyncIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_ALL_SYNCS");
                                        context.getApplicationContext().startService(cancelSyncIntent);

                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();

                    }
                }
            });


        } else if (tile instanceof ErroredVideoListTile) {

            ActionItem item1 = new ActionItem();
            item1.setTitle("Delete");

            qa = new QuickAction(context);
            qa.addActionItem(item1);

            final QuickAction action = qa; /* MUST be final */

            qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                @Override
                public void onItemClick(QuickAction quickAction, final int position, int actionId) {
                    // Unlike the completed menu, this one runs no network check before Delete.
                    if (position == 0) { // Delete

                        // Build the dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Same 50-character rule as the completed menu: the quoted title is
                        // replaced by "Video" when longer.
                        String title = "\"" + ((ErroredVideoListTile)tile).getTitle() + "\"";
                        if (title.length() > 50) {
                            title = "Video";
                        }
                        builder.setTitle("Delete " + title + "?")
                                .setMessage("Are you sure you want to delete your video?")
                                .setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Same steps as the completed delete: mark locally,
                                        // refresh, then ask the service to delete remotely and
                                        // cancel syncs.
                                        Project p = (Project)((ErroredVideoListTile)action.anchorView).getTileDataItem();
                                        ORMHelper.projectDao.markProjectForDeletion(p);
                                        ((VideoSlideshowActivity)context).refreshList();

                                        Intent deleteProjectIntent = new Intent (context, BackendManager.class);
                                        deleteProjectIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_DELETE_PROJECT");
                                        deleteProjectIntent.putExtra("kPROJECT_ID", p.id);
                                        context.getApplicationContext().startService(deleteProjectIntent);

                                        Intent cancelSyncIntent = new Intent(context, BackendManager.class);
                                        cancelSyncIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_ALL_SYNCS");
                                        context.getApplicationContext().startService(cancelSyncIntent);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();

                    }
                }
            });

        } else {
           // Any other type, including a null tile, throws; the message shows the class or null.
           throw new InvalidTileForQuickActionException("This tile type does not support quickactions currently: " + (tile != null ? tile.getClass() : tile));
        }


        return qa;

    }

    /**
     * Rebuilds qa for completed and errored tiles only; for any other type qa stays null.
     */
    protected void setQuickAction(){
        qa = null;
        if (this != null) {
            if (this instanceof CompletedVideoListTile) {
                try {
                    // Only the two supported types reach the factory here, but its exception is
                    // still caught and logged rather than thrown.
                    qa = quickActionForTileType(getContext(), this);
                } catch (InvalidTileForQuickActionException e) {
                    ANLog.warn("Could not create quickaction for completed tile ... got the following exception: " + e.getLocalizedMessage());
                }
                if (qa != null) {
                    // Installs the click listener again; the listener ignores the menu passed in
                    // and rebuilds its own on each tap.
                    setQuickAction(qa);
                }
            }else if (this instanceof ErroredVideoListTile) {
                try {
                    qa = quickActionForTileType(getContext(), this);
                } catch (InvalidTileForQuickActionException e) {
                    ANLog.warn("Could not create quickaction for errored tile ... got the following exception: " + e.getLocalizedMessage());
                }
                if (qa != null) {
                    setQuickAction(qa);
                }
            }
        }
    }

    /**
     * Called to set up the tile with a data item to display. Subclasses override this.
     */
    public void setupTile(Object tileDataItem, Object ... params) {
    }

    /**
     * Subclasses that don't override this, such as the finalized and in-progress tiles, report no
     * data item.
     */
    public Object getTileDataItem() {
        return null;
    }

    /**
     * Exception thrown when the tile cannot generate a quick action
     */
    public static class InvalidTileForQuickActionException extends RuntimeException{
        public InvalidTileForQuickActionException(String msg){
            super(msg);
        }
    }

    /**
     * Exception thrown when data passed to a tile can't be handled because it doesn't match what's expected
     */
    public static class UnkownTileDataItemException extends RuntimeException {
        public UnkownTileDataItemException(String msg) {
            super(msg);
        }
    }

    /**
     * Makes the tile open its menu on tap. The quickAction argument is not used; each tap rebuilds
     * qa through setQuickAction() so the menu matches the tile's current data.
     */
    public void setQuickAction(final QuickAction quickAction) {
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                setQuickAction(); //this sets qa when click

                // Shows the freshly built menu anchored at this tile, which the handlers later
                // read back as anchorView.
                qa.show(ListTile.this);
            }
        });



    }


}
