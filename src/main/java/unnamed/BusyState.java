package unnamed;

/** Whether a load is running; the page loaders set busy while they fetch. */
public class BusyState {
    private static BusyState instance = new BusyState();
    public boolean busy;

    public static BusyState getInstance() {
        return instance;
    }

    public boolean isBusy() {
        return this.busy;
    }
}
