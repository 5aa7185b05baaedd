/*
 * Represents a slide that shows a heading and a subheading. It is stored as an ORMLite row in the
 * TextSlide table and passed between Android components as a Parcelable. The base fields come from
 * Visual. The public constructors serve ORMLite, copying, and creating a new slide for a project,
 * and the private Parcel constructor pairs with writeToParcel.
 */
package com.calrato.android.slideshowbackend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TextSlide")
public class TextVisual extends Visual implements Parcelable {

    @DatabaseField
    public String heading;

    @DatabaseField
    public String subheading;

    public TextVisual() {
        super();
    }

    public TextVisual(TextVisual visual) {
        super(visual);
        heading = visual.heading;
        subheading = visual.subheading;
    }

    public TextVisual(Project project, String heading, String subhead) {
        super(project);
        this.heading = heading;
        this.subheading = subhead;
    }

    @Override
    public String toString() {
        return "<text_slide id: " + this.id + " projectId: " + this.projectId + " position: " + this.position +
                " heading:" + this.heading + " subheading:" + this.subheading + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(projectId);
        out.writeInt(position);
        // A boolean cannot be written here directly, so spotlight travels as 1 for true and 0 for
        // false.
        out.writeInt((spotlight == false) ? 0 : 1);
        out.writeFloat(rotationDegrees);
        // id, projectId and position are written a second time, and the Parcel constructor reads
        // them back at the matching place, so both sides must change together.
        out.writeInt(id);
        out.writeInt(projectId);
        out.writeInt(position);
        out.writeString(heading);
        out.writeString(subheading);
    }

    public static final Parcelable.Creator<TextVisual> CREATOR = new Parcelable.Creator<TextVisual>() {

        public TextVisual createFromParcel(Parcel in) {
            return new TextVisual(in);
        }

        public TextVisual[] newArray(int size) {
            return new TextVisual[size];
        }
    };

    private TextVisual(Parcel in) {
        // The order in that you read variables must correspond to the order in that you wrote then to the parcel.
        this.id = in.readInt();
        this.projectId = in.readInt();
        this.position = in.readInt();
        this.spotlight = in.readInt() == 0 ? false : true;
        this.rotationDegrees = in.readFloat();

        // These reads take the repeated values, which overwrite the fields just read with the same
        // numbers.
        this.id = in.readInt();
        this.projectId = in.readInt();
        this.position = in.readInt();
        this.heading = in.readString();
        this.subheading = in.readString();
    }
}
