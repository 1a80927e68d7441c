package model;

import java.util.Map;

/**
 * Asks the widget to read aloud from these media sources (source URI to its description).
 */
public final class AudioSources extends Message {
	public final Map<String, ?> sources;

	public AudioSources(Map<String, ?> sources) {
		this.sources = sources;
	}
}
