// Stand-in for ExoPlayer 2's DefaultTrackSelector (not served by any registry here): holds the selection parameters.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends MappingTrackSelector {
    private Parameters parameters = new Parameters(null);

    public DefaultTrackSelector() {
    }

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    /** No renderer of the stand-in tunnels, so the id is only taken. */
    public void setTunnelingAudioSessionId(int tunnelingAudioSessionId) {
    }

    /** Also its own builder: buildUpon gives a copy to change, build gives it back. */
    public static final class Parameters {
        public String preferredAudioLanguage;

        Parameters(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
        }

        public Parameters buildUpon() {
            return new Parameters(preferredAudioLanguage);
        }

        public Parameters setPreferredAudioLanguage(String language) {
            preferredAudioLanguage = language;
            return this;
        }

        public Parameters build() {
            return this;
        }
    }
}
