// Stand-in for Media3's TrackSelectionParameters (no registry serves Media3): only the preferred audio language is
// kept, the one setting a selector without decoders can act on.
package androidx.media3.common;

import java.util.Set;

public class TrackSelectionParameters {
    public final String preferredAudioLanguage;

    public TrackSelectionParameters(String preferredAudioLanguage) {
        this.preferredAudioLanguage = preferredAudioLanguage;
    }

    public Builder buildUpon() {
        return new Builder(preferredAudioLanguage);
    }

    public static final class Builder {
        private String preferredAudioLanguage;

        private Builder(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
        }

        public Builder setPreferredAudioLanguage(String language) {
            preferredAudioLanguage = language;
            return this;
        }

        /**
         * From here on each setter ignores its argument in this stub, unlike Media3, where build
         * keeps them all.
         */
        public Builder setAudioOffloadPreferences(AudioOffloadPreferences preferences) {
            return this;
        }

        public Builder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            return this;
        }

        public Builder setExceedRendererCapabilitiesIfNecessary(boolean exceed) {
            return this;
        }

        public Builder setDisabledTrackTypes(Set<Integer> trackTypes) {
            return this;
        }

        public Builder setTunnelingEnabled(boolean tunnelingEnabled) {
            return this;
        }

        public Builder setAllowVideoMixedMimeTypeAdaptiveness(boolean allow) {
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(preferredAudioLanguage);
        }
    }

    public static final class AudioOffloadPreferences {
        public static final int AUDIO_OFFLOAD_MODE_DISABLED = 0;

        public static final class Builder {
            public Builder setAudioOffloadMode(int mode) {
                return this;
            }

            /**
             * Media3's AudioOffloadPreferences keeps the chosen mode; this stub drops it.
             */
            public AudioOffloadPreferences build() {
                return new AudioOffloadPreferences();
            }
        }
    }
}
