package app.trading.dialog;

/**
 * The dialog that confirms closing a position. Callbacks receive its CloseConfirmListener when a
 * close needs confirming; nothing is called on the listener yet.
 */
public interface CloseDialogHost {

    interface CloseConfirmListener {
    }
}
