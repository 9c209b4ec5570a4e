package unnamed;

/** Short messages of the file pages, shown as toasts of the app. */
public class Alerts {
    /** Leaves the current page. */
    public static void goBack() {
        AppContext.getInstance().goBack();
    }

    public static void showGenericError() {
        AppContext.getInstance().showToast(StringTable.get(454));
    }

    public static void showMessage(String text) {
        AppContext.getInstance().showToast(text);
    }

    public static void showSuccess() {
        AppContext.getInstance().showToast(StringTable.get(455));
    }
}
