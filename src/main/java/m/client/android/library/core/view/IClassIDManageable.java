/*
 * Lets a caller ask an object for its integer class id.
 */
package m.client.android.library.core.view;

public interface IClassIDManageable {
	int getClassId();
}
