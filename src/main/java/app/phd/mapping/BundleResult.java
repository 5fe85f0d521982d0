package app.phd.mapping;

/*
 * Returns a bundle result to the service
 */
public class BundleResult {
	private String json;
	private SyncFilter context;

	/**
	 * Only this package creates results; each one pairs the encoded bundle with its
	 * duplicate-filter entry.
	 */
	BundleResult(String json, SyncFilter context) {

		this.json = json;
		this.context = context;
	}

	public String getJson() {
		return json;
	}


	public SyncFilter getContext() {
		return context;
	}
}
