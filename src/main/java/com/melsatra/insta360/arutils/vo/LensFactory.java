/*
 * Maps a lens type code and offset version to a FishEyeMode holding cnt new lens objects of one
 * class. createMode walks an if/else chain over the LENSTYPE codes; because the codes are unique,
 * at most one branch matches, and the order does not change the result. Type codes 13 and 32 also
 * branch on offsetVersion. FishEyeMode.parseOffset calls it and then sets each lens's geometry.
 * Every slot gets a fresh instance, so those setters do not overwrite each other's values.
 */
package com.melsatra.insta360.arutils.vo;

import android.util.Log;

public class LensFactory {

    /**
     * version and offsetVersion reach every lens constructor unchanged; a cnt of 0 yields an empty
     * array, and a negative cnt throws NegativeArraySizeException at the allocation.
     */
    public static FishEyeMode createMode(int cnt,int version,int offsetVersion) {
        BaseFishEyeLens[] lenses = new BaseFishEyeLens[cnt];
        // 华科B端
        if (version == LENSTYPE.B_HUAKE.getType()) {
            // Example: parseOffset with no type token passes 4 here, so an offset string for two
            // lenses yields two BHuakeLens objects.
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new BHuakeLens(version,offsetVersion);
            }
        } else if(version == LENSTYPE.C_HUAKE.getType()) { //华科C端
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new CHuakeLens(version,offsetVersion);
            }
        } else if(version == LENSTYPE.ATOM.getType()) { //ATOM
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new AtomLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.HONGJING.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new HongjingLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.AIR.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new AirLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.AIR2.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new Air2Lens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.ONE.getType()) {
            // For type 13, offset version 4 selects Vr180Lens and 11 selects Vr180CompactLens; any
            // other value, including parseOffset's default of 1, gives OneLens.
            if(offsetVersion==4){
                for (int i = 0; i < cnt; i++) {
                    lenses[i] = new Vr180Lens(version,offsetVersion);
                }
            }else if(offsetVersion == 11){
                for (int i = 0; i < cnt; i++) {
                    lenses[i] = new Vr180CompactLens(version,offsetVersion);
                }
            }else {
                for (int i = 0; i < cnt; i++) {
                    lenses[i] = new OneLens(version, offsetVersion);
                }
            }
        }else if(version == LENSTYPE.NANOS.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new NanosLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.PRO.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new ProLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.ONE_WATERPROOF.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new OneWaterproofLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.LITE.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new LiteLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.PHILIPS.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new PhilipsLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.EVETAR.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new EvetarLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.THETA.getType()) { //THETA
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new ThetaLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.ONEX.getType()) {
            // OnexLens (19) and OnexWaterproofLens (27) are built with the same two fixed integers
            // and the same coefficients; only the version code passed to them differs.
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new OnexLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.ONEXDIVING_WATER.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new OnexDivingWaterLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.ONEXDIVING_AIR.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new OnexDivingAirLens(version,offsetVersion);
            }
        }else if(version == LENSTYPE.ONEXWATERPROOF.getType()) {
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new OnexWaterproofLens(version,offsetVersion);
            }
        } else if (version == LENSTYPE.EVO_LA080.getType()) { // evo_la080
            // Type 32 has no non-VR180 class: 4 selects Vr180Lens, and every other value ends in
            // Vr180CompactLens, with an error logged when the value is not 11.
            if (offsetVersion == 4) {
                for (int i = 0; i < cnt; i++) {
                    lenses[i] = new Vr180Lens(version, offsetVersion);
                }
            } else if (offsetVersion == 11) {
                for (int i = 0; i < cnt; i++) {
                    lenses[i] = new Vr180CompactLens(version, offsetVersion);
                }
            } else {
                Log.e("FishEyeMode", "unsupport vr180 offsetVersion=" + offsetVersion);
                for (int i = 0; i < cnt; i++) {
                    lenses[i] = new Vr180CompactLens(version, offsetVersion);
                }
            }
        }
        else {
            // An unrecognised code gets the lens that FishEyeMode.parseOffset assumes when the
            // offset gives no lens type, as the EVO branch falls back to one class.
            Log.e("FishEyeMode","unsupport version="+version);
            // C_LIANCHUANG (6) is the one LENSTYPE code with no branch, so it also lands here and
            // is logged as unsupported.
            for (int i = 0; i < cnt; i++) {
                lenses[i] = new BHuakeLens(version,offsetVersion);
            }
        }
        // The returned mode's count comes from cnt, raised to 1 by FishEyeMode if smaller, while
        // the array length stays cnt.
        return new FishEyeMode(cnt,lenses);
    }
}
