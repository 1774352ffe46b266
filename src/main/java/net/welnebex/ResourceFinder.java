package net.welnebex;

import android.content.Context;

import java.lang.reflect.Field;

import net.welnebex.android.ui.embee_pay.R;

/**
 * This class provides methods to facilitate finding resource ids which could be either generic or app suffixed.
 *
 */
public class ResourceFinder {

    /**
     * Returns the resource id for member that has the given name.
     * This will look for the field with app_suffix in it meaning it checks for the suffixed fields as well.
     * @param context context used to read the app suffix
     * @param clazz the resource class to search
     * @param name the member name
     * @return the resource id, or -1 if it cannot be found
     */
    public static int getResourceId(Context context, Class<?> clazz, String name) {
        // Returns -1 when the field is missing, is not an int, or the app_suffix string cannot be
        // read, because every exception is swallowed below.
        int id = -1;
        try {
            Field field;
            String suffix = context.getString(R.string.app_suffix);
            // With suffix "x", name "logo" is looked up first as "logo_x", then as plain "logo" if
            // no suffixed field exists.
            if (suffix != null && !"".equals(suffix)) {
                try {
                    field = clazz.getField(name + "_" + suffix);
                } catch (NoSuchFieldException e) {
                    field = clazz.getField(name);
                }
            } else {
                field = clazz.getField(name);
            }
            // getInt(null) works only for static fields, as resource ids are.
            id = field.getInt(null);
        } catch (Exception e) {
        }
        return id;
    }
}
