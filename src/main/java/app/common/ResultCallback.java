package app.common;

import java.util.List;

public interface ResultCallback {
    void onResult(boolean success, List primary, List secondary);
}
