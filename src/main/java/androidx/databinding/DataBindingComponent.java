package androidx.databinding;

/**
 * The app's binding component, which the databinding runtime takes in its binding calls. It has
 * no members: the app's binding adapters (com.wt.poclite.model.DataBindingAdaptersKt) are static.
 */
public interface DataBindingComponent {
}
