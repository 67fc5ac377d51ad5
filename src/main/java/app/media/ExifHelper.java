package app.media;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

public abstract class ExifHelper
{
    public static Field findField(Object obj, String name)
    {
        Field field = null;

        try {
            // Looks only at fields declared on the runtime class itself, not inherited ones.
            // Returns null when the field is absent.
            field = obj.getClass().getDeclaredField(name);
            field.setAccessible(true);
        }
        catch(NoSuchFieldException ignore)
        { }

        return field;
    }

    public static Object readField(Object obj, Field field)
    {
        try {
            // A null result means either the field holds null or access was refused. Callers can't
            // tell these apart.
            return field.get(obj);
        }
        catch(IllegalAccessException ignore)
        { }

        return null;
    }

    // 'ExifInterface' offers no public access to its attribute maps, so
    // its private 'mAttributes' field is read through reflection.

    public static HashMap[] getAttributeMaps(ExifInterface exif)
    {
        final Field mAttributesField = findField(exif, "mAttributes");

        if(mAttributesField == null)
        {
            // Field "mAttributes" not found in ExifInterface's private members.

            return null;
        }

        Object mAttributes = readField(exif, mAttributesField);

        if(mAttributes == null)
        {
            // The value of "mAttributes" is null.

            return null;
        }

        // Only checks that the value is an array, not its element type. The cast below depends on
        // it being a HashMap array.
        if(!mAttributes.getClass().isArray())
        {
            // Field "mAttributes" is not an array.

            return null;
        }

        return (HashMap[])mAttributes;
    }

    /**
     * Returns true only after the changes have been written, and false if the file can't be opened
     * as EXIF or saving fails.
     */
    public static boolean removeExif(String path)
    {
        try
        {
            final File file = new File(path);

            final ExifInterface exif = new ExifInterface(file.getAbsolutePath());

            // Must run before saveAttributes(), because the maps are cleared in memory and only
            // saving writes them out.
            clearGpsAttributes(exif);
            clearDateAttributes(exif);

            exif.setAttribute("ThumbnailImageWidth", null);
            exif.setAttribute("ThumbnailImageLength", null);
            exif.setAttribute("ThumbnailImage", null);

            // Write the changes back to the image file.
            exif.saveAttributes();

            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    public static void clearGpsAttributes(ExifInterface exif)
    {
        if(exif == null)
        {
            // There is no ExifInterface to get its mAttributes from.
            return;
        }

        HashMap[] mAttributes = getAttributeMaps(exif);

        // Index 2 has to exist before it can be cleared.
        if(mAttributes == null ||
           mAttributes.length < 3)
        {
            // Fewer than 3 attribute maps; nothing to clear.

            return;
        }

        // Clear every attribute of the third map.
        mAttributes[2].clear();
    }

    // Date and time tags cleared by clearDateAttributes().
    public static final String dateTimeTags[] =
    {
        "DateTime",
        "SubSecTime",
        "GPSDateStamp",
        "GPSTimeStamp",
        "DateTimeOriginal",
        "SubSecTimeOriginal",
        "DateTimeDigitized",
        "SubSecTimeDigitized",
    };

    public static void clearAttributes(ExifInterface exif, String tags[])
    {
        if(exif == null) {
            // There is no ExifInterface to set the attributes on.
            return;
        }

        // Each tag is removed only in memory. Nothing reaches the file until saveAttributes() is
        // called.
        for(String tag : tags) {
            exif.setAttribute(tag, null);
        }
    }

    public static void clearDateAttributes(ExifInterface exif)
    {
        clearAttributes(exif, dateTimeTags);
    }
}
