package org.test.flashtest.todo.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.dalvero.zipperplus7.R;

/**
 * The to-do widget preferences page of the settings screen. The first commit does not hold what it
 * sets, so it shows its title only.
 */
public class PreferenceFrag extends Fragment {

    public static PreferenceFrag newInstance(int position) {
        PreferenceFrag f = new PreferenceFrag();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = new TextView(inflater.getContext());
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.todo_preference);
        return title;
    }
}
