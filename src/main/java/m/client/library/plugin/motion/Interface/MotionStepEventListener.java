package m.client.library.plugin.motion.Interface;

/**
 * Receives each result script for the page's web view.
 */
public interface MotionStepEventListener {
	void updateEvent(String script);
}
