package androidx.databinding;

/**
 * The binding component interface the data-binding compiler generates for each app; the runtime
 * library is compiled against it and leaves it out. The app declares no instance binding
 * adapters, so it has no members.
 */
public interface DataBindingComponent {
}
