package com.talmeria.smart.terminal.sdk.api;

import android.content.Context;
import android.witsi.arq.ArqEmvFile;

/**
 * The SDK's built-in default EMV parameters, as hex TLV, written to the kernel when it reports
 * them missing. Each set returns the first negative device result, or 0.
 */
public class EmvConfigInit {

    /**
     * UnionPay PBOC AIDs: debit, credit, quasi-credit and e-cash. Application version 0020, floor
     * limit (9F1B) 500.00, TACs default (DF11), online (DF12) and denial (DF13).
     */
    private static final String[] AIDS = {
            "9F0608A000000333010101DF0101009F09020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B040000C350DF150400000000DF160199DF170199DF14039F3704DF180101",
            "9F0608A000000333010102DF0101009F09020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B040000C350DF150400000000DF160199DF170199DF14039F3704DF180101",
            "9F0608A000000333010103DF0101009F09020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B040000C350DF150400000000DF160199DF170199DF14039F3704DF180101",
            "9F0608A000000333010106DF0101009F09020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B040000C350DF150400000000DF160199DF170199DF14039F3704DF1801019F7B06000000100000",
    };

    /**
     * The terminal: country and currency 0156 (exponent 2), type 22, capabilities, additional
     * capabilities and the IFD serial number.
     */
    private static final String CONFIG = "9F1A0201565F2A0201565F3601029F3501229F3303E0F8C89F40056000F0A0019F1E0853494D3030303031";

    /**
     * Public keys for RID A000000333, indexes 01 and 02 (1024 bits, exponent 3, SHA-1 checksum in
     * DF03). They are test keys generated for this SDK: a deployment loads the scheme's keys
     * through emvCapkUpdateTask.
     */
    private static final String[] CAPKS = {
            "9F0605A0000003339F220101DF050420301231DF060101DF070101DF028180D60C72EF90635FDB0404615AABFB28A43F316FFB3B0E4E46CB1ACF17BD00A2527F77C7982E08B4E14284CC0EA3195C10C86CBFB2409B253EA0DB948003CDD9A66FCADF8B616188B379267580327C2796E492B52FCE4A52FECD2661546011B30FBB9EB6886FDFB8E30C24855B38A539CFA6DE683401E3E50E3612E3C055BFB3FDDF040103DF0314B9B38E604142482BF8D32AAC20C94DDC4BA27FF1",
            "9F0605A0000003339F220102DF050420301231DF060101DF070101DF028180C4E733C318E2C7D1D58FD2F81D0B0AE2D76B8275531D772598848360F6DAE0A464DC6F3FE75D280A1B537265BF533FFC50716D99EACDDB1057F9CE89F388F573529A68CEEEAD5037825F360AC293E0972A365C53AF4A290A2F2CD4DFF246C01567A2A87A032CAD4243286811CAFB348AB7B270E767AF453832C43FE59DE87DBDDF040103DF03142EC9110CBF12DA1ED26BEA1BB5A043284F03A449",
    };

    private ArqEmvFile mArqEmvFile;

    public EmvConfigInit(Context context) {
        mArqEmvFile = new ArqEmvFile(context);
    }

    public int setEmvCapk() {
        for (String capk : CAPKS) {
            byte[] data = utils.hexStr2HexByte(capk);
            int ret = mArqEmvFile.emvCapkUpdate(data, data.length);
            if (ret < 0) {
                return ret;
            }
        }
        return 0;
    }

    public int setEmvConfig() {
        byte[] data = utils.hexStr2HexByte(CONFIG);
        int ret = mArqEmvFile.emvConfigUpdate(data, data.length);
        return ret < 0 ? ret : 0;
    }

    public int setEmvAid() {
        for (String aid : AIDS) {
            byte[] data = utils.hexStr2HexByte(aid);
            int ret = mArqEmvFile.emvAidUpdate(data, data.length);
            if (ret < 0) {
                return ret;
            }
        }
        return 0;
    }
}
