/*
 * Encodes a value with an Apache Commons Codec phonetic algorithm, chosen once in init from the
 * "function" property and applied on each call to process.
 */
package org.drareza.curl.module.customization;

import java.util.HashMap;

import org.apache.commons.codec.language.Caverphone1;
import org.apache.commons.codec.language.Caverphone2;
import org.apache.commons.codec.language.ColognePhonetic;
import org.apache.commons.codec.language.DaitchMokotoffSoundex;
import org.apache.commons.codec.language.DoubleMetaphone;
import org.apache.commons.codec.language.Metaphone;
import org.apache.commons.codec.language.Nysiis;
import org.apache.commons.codec.language.RefinedSoundex;
import org.apache.commons.codec.language.Soundex;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;

public class SoundexCustomizer extends AbstractModule implements SingleValueModule {
    private String soundexfunction;
    /**
     * One encoder per supported algorithm is created with each instance, and process uses only the
     * one that matches soundexfunction.
     */
    private Soundex soundex_encoder =new Soundex();
    private Nysiis nysiis_encoder = new Nysiis();
    private DaitchMokotoffSoundex dm_encoder = new DaitchMokotoffSoundex();
    private Metaphone metaphone_encoder = new Metaphone();
    private DoubleMetaphone doublemetaphone_encoder = new DoubleMetaphone();
    private RefinedSoundex refinedsoundex_encoder = new RefinedSoundex();
    private ColognePhonetic colognePhonetic_encoder = new ColognePhonetic();
    private Caverphone1 caverphone1_encoder = new Caverphone1();
    private Caverphone2 caverphone2_encoder = new Caverphone2();

    public void init(HashMap<String, Object> properties) throws ErrorException {
        super.init(properties);
        // Defaults to "SOUNDEX"; any value given must be a String.
        soundexfunction = (String) properties.getOrDefault("function", "SOUNDEX");
    }

    @Override
    public String process(String value) {
        // Names are compared exactly and case-sensitively, for example "DM SOUNDEX" or "CAVER
        // PHONE 2"; both spellings listed for the refined variant are accepted. With the default,
        // "Robert" encodes to "R163". An unrecognised name returns the input unchanged.
        if (soundexfunction.equals("SOUNDEX"))
            return soundex_encoder.encode(value);
        if (soundexfunction.equals("NYSIIS"))
            return nysiis_encoder.encode(value);
        if (soundexfunction.equals("DM SOUNDEX"))
            return dm_encoder.encode(value);
        if (soundexfunction.equals("METAPHONE"))
            return metaphone_encoder.encode(value);
        if (soundexfunction.equals("DOUBLE METAPHONE"))
            return doublemetaphone_encoder.encode(value);
        if (soundexfunction.equals("REFINDED SOUNDEX") || soundexfunction.equals("REFINED SOUNDEX"))
            return refinedsoundex_encoder.encode(value);
        if (soundexfunction.equals("COLOGNE PHONETIC"))
            return colognePhonetic_encoder.encode(value);
        if (soundexfunction.equals("CAVER PHONE 1"))
            return caverphone1_encoder.encode(value);
        if (soundexfunction.equals("CAVER PHONE 2"))
            return caverphone2_encoder.encode(value);
        return value;
    }
}
