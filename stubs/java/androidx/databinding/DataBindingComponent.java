// Stand-in for androidx.databinding.DataBindingComponent of the data-binding runtime (not served):
// the component handed to bindings; this app binds no instance adapters, so it declares nothing.
package androidx.databinding;

public interface DataBindingComponent {
}
