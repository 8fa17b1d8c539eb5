/*
 * Builds a menu from a string array of class names given relative to the package, labelling each
 * row with a matching string resource or the bare name. The row position indexes into the same
 * array on a tap, which is resolved by reflection and either started as an activity or
 * instantiated to call its runIntent.
 */
package com.mivorio.dev130378.app278986;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * The app's start, its main menu ("activity 000"): lists the classes of R.array.activity_000_classes,
 * each labelled with its R.string.<Name>_activity_title. Choosing an Activity starts it; choosing any
 * other class calls its runIntent(Context).
 */
public class Activity000 extends ListActivity {

    /**
     * Kept from onCreate so that a clicked position maps to the same name that labelled that row.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // For a name such as "Foo" this looks up the string Foo_activity_title, and
            // getIdentifier returns 0 when no such resource exists.
            int id = getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName());
            titles[i] = id != 0 ? getString(id) : classNames[i];
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        try {
            // Names are relative to the package, so "Foo" loads <package>.Foo.
            Class<?> cls = Class.forName(getPackageName() + "." + classNames[position]);
            if (Activity.class.isAssignableFrom(cls)) {
                startActivity(new Intent(this, cls));
            } else {
                // A non-activity class needs a public no-argument constructor and a public
                // runIntent(Context).
                cls.getMethod("runIntent", Context.class).invoke(cls.getConstructor().newInstance(), this);
            }
        } catch (InvocationTargetException e) {
            // Only an ActivityNotFoundException thrown inside runIntent becomes a toast; any other
            // cause is rethrown unchecked.
            if (!(e.getCause() instanceof ActivityNotFoundException)) {
                throw new IllegalStateException(e.getCause());
            }
            Toast.makeText(this, R.string.error_no_app_for_action, Toast.LENGTH_LONG).show();
        } catch (ReflectiveOperationException e) {
            // A missing class, constructor or method ends in a crash, not a message.
            throw new IllegalStateException(e);
        }
    }
}
