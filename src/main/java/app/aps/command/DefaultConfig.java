package app.aps.command;

class DefaultConfig {

	private final d.b.f.e_2 settings = new d.b.f.e_2();

	DefaultConfig() {
		populate();
	}

	private void populate() {
		d.b.f.b_2 entries = new d.b.f.b_2();
		
		entries.K("AHD");
		entries.K("ADVANCED");
		entries.K("AUTOPAIR");
		entries.K("BLUETOOTH");
		entries.K("WHITELIST");
		entries.K("CAPABILITY_EXCHANGE");
		entries.K("OBSERVATION_UPLOAD");
		entries.K("FHIR_UPLOAD");
		entries.K("PATIENTS");
		
		settings.K("config", entries);
	}

	d.b.f.e_2 getSettings() {
		return settings;
	}
}
