package unnamed;

/** Receives the bytes of a CallbackOutputStream: result is set, then onResult is called (once). */
public class Callback {
    public byte[] result;

    public void onResult() {}
}
