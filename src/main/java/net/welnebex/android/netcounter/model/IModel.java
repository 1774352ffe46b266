package net.welnebex.android.netcounter.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * Generic model object interface to be used with generic dao objects.
 */
public interface IModel {

    /**
     * @return Whether this model is newly created
     */
    public boolean isNew();

    /**
     * @return Whether this model has been deleted
     */
    public boolean isDeleted();

    /**
     * @return Whether this model has changed since last persistence
     */
    public boolean isDirty();

    /**
     * Insert this model into the database
     *
     * @param db
     */
    public void insert(SQLiteDatabase db);

    /**
     * Update the essence of this model into the database
     *
     * @param db
     */
    public void update(SQLiteDatabase db);

    /**
     * Load the essence of this model from the database
     *
     * @param db
     */
    public void load(SQLiteDatabase db);

    /**
     * Remove this model from the database
     *
     * @param db
     */
    public void remove(SQLiteDatabase db);

    /**
     * Adds a listener that takes this model's changed and loaded callbacks.
     */
    public void addModelListener(IModelListener eventListener);

    /**
     * Removes a listener added with addModelListener.
     */
    public void removeModelListener(IModelListener eventListener);
}
