/*
 * Lets the user pick the app that handles an intent: the candidates that ResolverListAdapter
 * builds for the intent in Intent.EXTRA_INTENT, in a grid with a search field. A tap starts the
 * picked one and closes the screen, which also closes when no candidate is left.
 */
package belviren;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

public class ResolverActivityEx extends MyAppCompatActivity {
    /**
     * One candidate row: the activity, its label, a second line (the package or app name when
     * labels repeat, else null), the intent to start it with (null: the asked intent) and its
     * icon once loaded.
     */
    static class TargetInfo {
        final ResolveInfo resolveInfo;
        final CharSequence displayLabel;
        final CharSequence extendedInfo;
        final Intent origIntent;
        Drawable displayIcon;

        TargetInfo(ResolveInfo resolveInfo, CharSequence displayLabel, CharSequence extendedInfo, Intent origIntent) {
            this.resolveInfo = resolveInfo;
            this.displayLabel = displayLabel;
            this.extendedInfo = extendedInfo;
            this.origIntent = origIntent;
        }
    }

    boolean showExtended;
    boolean needsResolvedFilter;
    PackageManager packageManager;
    RecyclerView recyclerView;
    private ResolverListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent target = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        if (target == null) {
            finish();
            return;
        }
        packageManager = getPackageManager();
        setContentView(R.layout.resolve_activity_resolver);
        recyclerView = findViewById(R.id.resolverList);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new ResolverListAdapter(this, target, null, null, Process.myUid(), count -> {
            if (count == 0) {
                finish();
            }
        });
        adapter.setOnItemClickListener((view, position) -> {
            startActivity(adapter.getIntentAt(position));
            finish();
        });
        recyclerView.setAdapter(adapter);
        ((EditText) findViewById(R.id.resolverSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.filter(s.toString());
            }
        });
    }

    /**
     * Whether uid may start a component of owningUid: its own always, another app's only when
     * exported and either unguarded or guarded by a permission uid holds.
     */
    int checkComponentPermission(String permission, int uid, int owningUid, boolean exported) {
        if (uid == owningUid) {
            return PackageManager.PERMISSION_GRANTED;
        }
        if (!exported) {
            return PackageManager.PERMISSION_DENIED;
        }
        return permission == null ? PackageManager.PERMISSION_GRANTED : checkPermission(permission, -1, uid);
    }

    Drawable loadIconForResolveInfo(ResolveInfo ri) {
        return ri.loadIcon(packageManager);
    }
}
