// Stand-in for Media3's Tracks (no registry serves Media3): track groups with their support and selection.
package androidx.media3.common;

import java.util.List;

public final class Tracks {
    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int length;
        private final int type;
        private final Format[] formats;
        private final boolean[] supported;
        private final boolean[] selected;

        /**
         * Unlike Media3, the array lengths are not checked against each other here; a short array
         * fails only when read.
         */
        public Group(int type, Format[] formats, boolean[] supported, boolean[] selected) {
            this.length = formats.length;
            this.type = type;
            this.formats = formats;
            this.supported = supported;
            this.selected = selected;
        }

        public int getType() {
            return type;
        }

        public Format getTrackFormat(int trackIndex) {
            return formats[trackIndex];
        }

        public boolean isTrackSupported(int trackIndex) {
            return supported[trackIndex];
        }

        public boolean isTrackSelected(int trackIndex) {
            return selected[trackIndex];
        }
    }
}
