/*
 * Callback that reports success together with lists of granted and denied items.
 */
package app.common;

import java.util.List;

public interface ResultCallback {
    void onResult(boolean success, List grantedList, List deniedList);
}
