// Stand-in for Media3's DefaultTrackSelector (no registry serves Media3): holds the parameters; the media sources make
// the selection from them.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

import androidx.media3.common.TrackSelectionParameters;

public class DefaultTrackSelector extends MappingTrackSelector {
    private TrackSelectionParameters parameters = new TrackSelectionParameters(null);

    public DefaultTrackSelector(Context context) {
    }

    public TrackSelectionParameters getParameters() {
        return parameters;
    }

    public TrackSelectionParameters.Builder buildUponParameters() {
        return parameters.buildUpon();
    }

    public void setParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters;
    }

    public void setParameters(TrackSelectionParameters.Builder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }
}
