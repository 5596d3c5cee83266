// Stand-in for androidx.viewbinding:viewbinding (no reachable registry serves it): the one interface that
// colorpickerview's generated view bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
