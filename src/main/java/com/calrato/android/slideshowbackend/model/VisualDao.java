/*
 * Presents image, text and footage visuals, each stored through its own DAO held statically on
 * ORMHelper, as one Visual DAO. Writes and deletes go to the DAO matching the visual's runtime
 * subclass. Lookups query the three DAOs in the order image, text, footage and merge their
 * results, so a lookup by position prefers an image over text over footage when more than one
 * claims that position. Visuals sit in a project at an integer position: queryForVisuals sorts by
 * it, and rearrangeVisuals renumbers the range between two positions before moving the dragged
 * visual. Several methods catch SQLException, print it and return a fallback value instead of
 * throwing.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VisualDao extends BaseDaoImpl<Visual, Integer> {
	
	/**
	 * Orders visuals by ascending position, e.g. positions 2, 0, 1 sort to 0, 1, 2; used by
	 * queryForVisuals.
	 */
	private static Comparator<Visual> comparator = new Comparator<Visual>(){
			@Override
			public int compare(Visual v1, Visual v2) {
				return v1.position - v2.position;
			}
	};
	
	public VisualDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Visual.class);
	}
	
	
	/**
	 * Dispatches to the DAO matching the runtime subclass, and a visual of any other subclass is
	 * passed over with no write. Returns 0 on every path, including success, so callers cannot
	 * read a row count from it.
	 */
	@Override
	public int update(Visual data) {
		try {
			if ( data instanceof ImageVisual ) {
				ORMHelper.imageVisualDao.update((ImageVisual)data);
			} else if ( data instanceof TextVisual ) {
				ORMHelper.textVisualDao.update((TextVisual)data);
			} else if ( data instanceof FootageVisual ) {
				ORMHelper.footageVisualDao.update((FootageVisual)data);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}
	
	/**
	 * Routes deletion by runtime subclass like update. An unrecognised subclass, or null, since
	 * null matches no instanceof test, only logs a warning. Returns 0 on every path.
	 */
	@Override
	public int delete(Visual data) {
		if ( data instanceof ImageVisual ) {
			ORMHelper.imageVisualDao.delete((ImageVisual)data);
		} else if ( data instanceof TextVisual ) {
			ORMHelper.textVisualDao.delete((TextVisual)data);
		} else if ( data instanceof FootageVisual ) {
			ORMHelper.footageVisualDao.delete((FootageVisual)data);
		} else {
			ANLog.warn("Delete called on unexpected subclass of Visual");
		}
		
		return 0;
	}

	/**
	 * Looks up the visual at the position first. When none exists the lookup yields null and
	 * delete(Visual) logs a warning instead of deleting. Positions of the remaining visuals are
	 * not renumbered here.
	 */
	public int delete(Project project, int position) throws SQLException {
		
		Visual v = queryForProjectAndPosition(project, position);
		
		return delete(v);
	}

	@Override
	public List<Visual> queryForAll() {
		// Concatenates all three tables unsorted; if one query fails, the list still holds
		// whatever the earlier queries added.
		ArrayList<Visual> visuals = new ArrayList<Visual>();
		try {
			visuals.addAll(ORMHelper.imageVisualDao.queryForAll());
			visuals.addAll(ORMHelper.textVisualDao.queryForAll());
			visuals.addAll(ORMHelper.footageVisualDao.queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return visuals;
	}

	public int countVisuals(Project project) {
		return countVisuals(project.id);
	}
	
	/**
	 * Builds a COUNT query filtered on projectId for each of the three tables and sums the
	 * results, e.g. 3 images, 1 text and 2 footage give 6. Returns -1 if any query fails.
	 */
	public int countVisuals(int projectId) {
		
		QueryBuilder<ImageVisual, Integer> imageBuilder = ORMHelper.imageVisualDao.queryBuilder();
		QueryBuilder<TextVisual, Integer> textSlideBuilder = ORMHelper.textVisualDao.queryBuilder();
		QueryBuilder<FootageVisual, Integer> videoBuilder = ORMHelper.footageVisualDao.queryBuilder();
		
		try {
			imageBuilder.where().eq("projectId", projectId);
			textSlideBuilder.where().eq("projectId", projectId);
			videoBuilder.where().eq("projectId", projectId);

			imageBuilder.setCountOf(true);
			textSlideBuilder.setCountOf(true);
			videoBuilder.setCountOf(true);
			
            PreparedQuery<ImageVisual> imageVisualsQuery = imageBuilder.prepare();
            PreparedQuery<TextVisual> textVisualsQuery = textSlideBuilder.prepare();
            PreparedQuery<FootageVisual> videoVisualsQuery =videoBuilder.prepare();
            
            long visualsCount = ORMHelper.imageVisualDao.countOf(imageVisualsQuery) + 
            		   ORMHelper.textVisualDao.countOf(textVisualsQuery) +
            		   ORMHelper.footageVisualDao.countOf(videoVisualsQuery);

            // The long sum is narrowed to int.
            return (int)visualsCount;
			
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Collects the project's visuals from the three tables into one list ordered by position, e.g.
	 * an image at 2, a text at 0 and a footage at 1 come back as text, footage, image. On
	 * SQLException the list holds only what was fetched before the failure, still sorted.
	 */
	public List<Visual> queryForVisuals(Project project) {

		ArrayList<Visual> visuals = new ArrayList<Visual>();
		
		QueryBuilder<ImageVisual, Integer> imageBuilder = ORMHelper.imageVisualDao.queryBuilder();
		QueryBuilder<TextVisual, Integer> textSlideBuilder = ORMHelper.textVisualDao.queryBuilder();
		QueryBuilder<FootageVisual, Integer> videoBuilder = ORMHelper.footageVisualDao.queryBuilder();
		
		try {
			imageBuilder.where().eq("projectId", project.id);
			textSlideBuilder.where().eq("projectId", project.id);
			videoBuilder.where().eq("projectId", project.id);

            PreparedQuery<ImageVisual> imageQuery = imageBuilder.prepare();
            PreparedQuery<TextVisual> textSlideQuery = textSlideBuilder.prepare();
            PreparedQuery<FootageVisual> videoVisualsQuery = videoBuilder.prepare();
            
            visuals.addAll(ORMHelper.imageVisualDao.query(imageQuery));
            visuals.addAll(ORMHelper.textVisualDao.query(textSlideQuery));
            visuals.addAll(ORMHelper.footageVisualDao.query(videoVisualsQuery));
           
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
        Collections.sort(visuals, comparator);
		
		return visuals;
	}

	/**
	 * Asks the image, text and footage DAOs in turn and returns the first non-null result, or null
	 * when none has a visual at that position.
	 */
	public Visual getVisualByPosition(Project p, int position) {
		Visual v = ORMHelper.imageVisualDao.getImageVisualByPosition(p, position);
		
		if ( v == null ) {
			v = ORMHelper.textVisualDao.getTextVisualByPosition(p, position);
			if ( v == null ) {
				v = ORMHelper.footageVisualDao.getFootageVisualByPosition(p, position);
			}
		}
		return v;
	}

	/**
	 * Moves one visual from oldIndex to newIndex. Moving 4 to 1 selects positions 1, 2 and 3 (ge
	 * newIndex, lt oldIndex) for the "position + 1" update. Moving 1 to 4 selects 2, 3 and 4 (gt
	 * oldIndex, le newIndex) for the "position - 1" update. Equal indexes select nothing. The
	 * three bulk updates run before the dragged visual is given newIndex and saved through update.
	 */
	public void rearrangeVisuals(Project project, int oldIndex, int newIndex) {
		
		UpdateBuilder<ImageVisual, Integer> imageBuilder = ORMHelper.imageVisualDao.updateBuilder();
		UpdateBuilder<TextVisual, Integer> textSlideBuilder = ORMHelper.textVisualDao.updateBuilder();
		UpdateBuilder<FootageVisual, Integer> videoBuilder = ORMHelper.footageVisualDao.updateBuilder();
		
		try {
			
			// Fetched before the bulk update, because afterwards a neighbour moved onto oldIndex
			// would also match that position. A visual must exist at oldIndex: a null here raises
			// NullPointerException at the position assignment, which the SQLException handler does
			// not catch.
			Visual dragged = queryForProjectAndPosition( project, oldIndex );
			
			if ( oldIndex > newIndex ) {
				imageBuilder.where().eq("projectId", project.id).and().ge("position", newIndex).and().lt("position", oldIndex);
				textSlideBuilder.where().eq("projectId", project.id).and().ge("position", newIndex).and().lt("position", oldIndex);
				videoBuilder.where().eq("projectId", project.id).and().ge("position", newIndex).and().lt("position", oldIndex);
				
				imageBuilder.updateColumnValue("position", "position + 1");
				textSlideBuilder.updateColumnValue("position", "position + 1");
				videoBuilder.updateColumnValue("position", "position + 1");
			} else {
				imageBuilder.where().eq("projectId", project.id).and().le("position", newIndex).and().gt("position", oldIndex);
				textSlideBuilder.where().eq("projectId", project.id).and().le("position", newIndex).and().gt("position", oldIndex);
				videoBuilder.where().eq("projectId", project.id).and().le("position", newIndex).and().gt("position", oldIndex);	
				
				imageBuilder.updateColumnValue("position", "position - 1");
				textSlideBuilder.updateColumnValue("position", "position - 1");
				videoBuilder.updateColumnValue("position", "position - 1");
			}
			
			ORMHelper.imageVisualDao.update(imageBuilder.prepare());
			ORMHelper.textVisualDao.update(textSlideBuilder.prepare());
			ORMHelper.footageVisualDao.update(videoBuilder.prepare());
			
			dragged.position = newIndex;
			
			update(dragged);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Queries each table for the project and position and returns the first hit in image, text,
	 * footage order. Returns null when nothing matches or a failure struck before any match was
	 * added.
	 */
	public Visual queryForProjectAndPosition( Project project, int position ) {
			
			ArrayList<Visual> visuals = new ArrayList<Visual>();
			
			QueryBuilder<ImageVisual, Integer> imageBuilder = ORMHelper.imageVisualDao.queryBuilder();
			QueryBuilder<TextVisual, Integer> textSlideBuilder = ORMHelper.textVisualDao.queryBuilder();
			QueryBuilder<FootageVisual, Integer> videoBuilder = ORMHelper.footageVisualDao.queryBuilder();
			
			try {
				imageBuilder.where().eq("projectId", project.id).and().eq("position", position);
				textSlideBuilder.where().eq("projectId", project.id).and().eq("position", position);
				videoBuilder.where().eq("projectId", project.id).and().eq("position", position);

	            PreparedQuery<ImageVisual> imageQuery = imageBuilder.prepare();
	            PreparedQuery<TextVisual> textSlideQuery = textSlideBuilder.prepare();
	            PreparedQuery<FootageVisual> videoQuery = videoBuilder.prepare();
	            
	            visuals.addAll(ORMHelper.imageVisualDao.query(imageQuery));
	            visuals.addAll(ORMHelper.textVisualDao.query(textSlideQuery));
	            visuals.addAll(ORMHelper.footageVisualDao.query(videoQuery));
	           
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return (visuals.size() == 0 ? null : visuals.get(0));
				
		}

	/**
	 * Footage visuals are left unchanged and give false. When no visual is at the position, null
	 * passes the instanceof check, setSpotlight then throws NullPointerException, and the catch
	 * returns false.
	 */
	public boolean setSpotlightVisualInProject(Project project, int position, boolean isSpotlighted) {
		boolean result = false;
		
		try {
			Visual v = queryForProjectAndPosition(project, position);
			if ( !(v instanceof FootageVisual ) ) {
				v.setSpotlight(isSpotlighted);
				update(v);
				result = true;
			}
		} catch (Exception e) {

		}
		
		return result;
	}

	/**
	 * Flips the spotlight flag and returns the field as read after the setter, so true means it is
	 * now on. Footage, a missing visual or any exception give false.
	 */
	public boolean toggleSpotlightVisualInProject(Project project, int position) {
		boolean result = false;		
		try {
			Visual v = queryForProjectAndPosition(project, position);
			if ( !(v instanceof FootageVisual ) ) {
				v.setSpotlight(!v.spotlight);
				update(v);
				result = v.spotlight;
			}
		} catch (Exception e) {
			
		}		
		return result;
	}
}
