/*
 * Stores the shared columns of a project's visuals. Each new visual gets a position equal to the
 * project's current visual count, for example 3 when three exist.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Base model for a visual item belonging to a project.
 */
@DatabaseTable(tableName = "Visual")
public abstract class Visual {
	public Visual(){
		spotlight = false;
	}
	@DatabaseField(generatedId=true)
	public int id;
	@DatabaseField()
	public int projectId;
	@DatabaseField()
	public int position;
	@DatabaseField()
	public float rotationDegrees;
	@DatabaseField
	public boolean spotlight;

	
	/**
	 * The copy keeps the project and rotation but is positioned afresh and never spotlighted.
	 */
	public Visual(Visual visual) {
		this.projectId = visual.projectId;
		this.position = ORMHelper.visualDao.countVisuals(visual.projectId);
		this.rotationDegrees = visual.rotationDegrees;
		this.spotlight = false;
	}
	
	public void setSpotlight(boolean isSpotlighted) {
		spotlight = isSpotlighted;
	}
	
	public Visual(Project persistedProject) {
		this.projectId = persistedProject.id;
		this.spotlight = false;
		this.position = ORMHelper.visualDao.queryForVisuals(persistedProject).size();
	}

	public void setRotation(int inRotationDegrees) {
		// Java's remainder keeps the sign: 450 becomes 90 and -90 stays -90.
		this.rotationDegrees = (inRotationDegrees % 360);
	}
}
