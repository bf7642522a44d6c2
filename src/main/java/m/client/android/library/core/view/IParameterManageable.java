/*
 * Lets a caller read the Parameters an object holds.
 */
package m.client.android.library.core.view;

import m.client.android.library.core.common.Parameters;

public interface IParameterManageable {
	Parameters getParameters();
}
