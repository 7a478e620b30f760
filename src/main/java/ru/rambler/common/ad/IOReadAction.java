/*
 * Callback that turns an open buffered stream into a result, used by download.
 */
package ru.rambler.common.ad;

import java.io.BufferedInputStream;
import java.io.IOException;

public interface IOReadAction<Result> {

	Result perform(BufferedInputStream stream) throws IOException;
}
