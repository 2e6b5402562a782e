// Stand-in for Media3's DefaultExtractorsFactory (no registry serves Media3): recognises the common containers by their
// first bytes, as the library's extractors sniff them; it does not demultiplex.
package androidx.media3.extractor;

import java.nio.charset.StandardCharsets;

public final class DefaultExtractorsFactory {
    /** Bytes the engine reads for sniff(): one MPEG-TS packet and the next sync byte. */
    public static final int SNIFF_LENGTH = 189;

    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        return this;
    }

    /** Engine side: whether one of the containers is recognised in the first length bytes of data. */
    public boolean sniff(byte[] data, int length) {
        if (length == 0) {
            return false;
        }
        if (data[0] == 0x47 && (length < SNIFF_LENGTH || data[188] == 0x47)) {
            return true; // MPEG-TS
        }
        String head = new String(data, 0, Math.min(length, 8), StandardCharsets.ISO_8859_1);
        if (head.startsWith("ftyp", 4)) {
            return true; // MP4
        }
        for (String magic : new String[] {"\u001aE\u00df\u00a3", "ID3", "FLV", "OggS", "RIFF", "fLaC"}) {
            if (head.startsWith(magic)) {
                return true; // Matroska/WebM, MP3 with a tag, FLV, Ogg, WAV, FLAC
            }
        }
        return length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0; // MP3 or ADTS frame
    }
}
