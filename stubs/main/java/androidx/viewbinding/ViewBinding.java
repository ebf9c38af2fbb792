// Stand-in for androidx.viewbinding (not on Maven Central): the type the hand-kept binding classes implement.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
