package tools.ruler.tutorial;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;

/**
 * The ruler's first-run help: how to drag the guides, type a length, show the toolbar and save.
 * OK closes it.
 */
public class TutorialDialog extends Dialog {

    public TutorialDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tutorial_popup);
        ((TextView) findViewById(R.id.tutorialText)).setText(R.string.ruler_tutorial);
        findViewById(R.id.tutorialOkBtn).setOnClickListener(v -> dismiss());
    }
}
