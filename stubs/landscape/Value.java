// Stand-in for the landscape host application: a value of the landscape's model that may be
// unknown, and tells its listeners when it changes.
package landscape;

import rs.core.event.Signal;

public class Value<T> {
    private T value;
    private final Signal<Value<T>> onChange = new Signal<>();

    public Value(T value) { this.value = value; }

    public boolean isProvided() { return value != null; }

    public T getValue() { return value; }

    public void setValue(T newValue) {
        value = newValue;
        onChange.dispatch(this);
    }

    public Signal<Value<T>> getOnChange() { return onChange; }
}
