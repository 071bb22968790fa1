/*
 * Keeps a fixed table of calling codes, each tied to a two-letter country code and a name string
 * resource, and looks entries up by either key. Both lookups walk the table from the top and
 * return the first match. That means table order decides which country a shared code gives, and
 * which code a country with several codes gives. Entries are built only inside this class and have
 * only final fields and getters, so the returned objects are shared and callers cannot change
 * them. A lookup that matches nothing returns null, which callers must check for.
 */
package com.telvovia.voipclient.common.utils;

import com.telvovia.voipclient.common.R;

/**
 * International calling codes (ITU-T E.164) with the ISO 3166 alpha-2 code and name of each
 * country. North American Numbering Plan members other than the US and Canada are listed under
 * "1" followed by their area code. Where countries share a code, the first listed is the one a
 * number resolves to.
 */
public class CountryCallingCodes {

    /**
     * One table row. A country can appear in several rows, one for each of its codes, as DO does
     * with 1809, 1829 and 1849.
     */
    public static class CountryCallingCode {
        /**
         * The digits of the code as one int, with no plus sign. For the NANP rows after US and CA
         * it includes the area code, e.g. 1242 for BS, so it is not always the bare code 1.
         */
        private final int mCallingCode;
        /**
         * Upper-case in every row; findCountryCallingCodeByIso2 compares ignoring case, so callers
         * may pass either case.
         */
        private final String mCountryCodeIso2;
        /**
         * An Android string resource id rather than text; it needs a Context's resources to become
         * a displayable name.
         */
        private final int mCountryNameResId;

        /**
         * Private, so the only instances are the rows of CODES, and callers reach them only
         * through the two find methods.
         */
        private CountryCallingCode(final int callingCode, final String countryCodeIso2, final int countryNameResId) {
            mCallingCode = callingCode;
            mCountryCodeIso2 = countryCodeIso2;
            mCountryNameResId = countryNameResId;
        }

        /**
         * Returns 1 for US but 1242 for BS, so a caller that prints "+" and this value gets the
         * area code included for those NANP members.
         */
        public int getCallingCode() {
            return mCallingCode;
        }

        /**
         * Always two upper-case letters, as written in CODES.
         */
        public String getCountryCodeIso2() {
            return mCountryCodeIso2;
        }

        public int getCountryNameResId() {
            return mCountryNameResId;
        }
    }

    /**
     * Grouped by leading digit but not strictly sorted, since 1876 comes before 1658; both lookups
     * cope with this because they scan every row. Order matters only among rows with the same key.
     * By calling code, 1 gives US before CA, 44 gives GB before GG, IM and JE, and 7 gives RU
     * before KZ. By ISO code, JM gives 1876 and PR gives 1787. A new row for a shared code must go
     * after the row that should win.
     */
    private static final CountryCallingCode[] CODES = new CountryCallingCode[]{
            new CountryCallingCode(1, "US", R.string.country_name_us),
            new CountryCallingCode(1, "CA", R.string.country_name_ca),
            new CountryCallingCode(1242, "BS", R.string.country_name_bs),
            new CountryCallingCode(1246, "BB", R.string.country_name_bb),
            new CountryCallingCode(1264, "AI", R.string.country_name_ai),
            new CountryCallingCode(1268, "AG", R.string.country_name_ag),
            new CountryCallingCode(1284, "VG", R.string.country_name_vg),
            new CountryCallingCode(1340, "VI", R.string.country_name_vi),
            new CountryCallingCode(1345, "KY", R.string.country_name_ky),
            new CountryCallingCode(1441, "BM", R.string.country_name_bm),
            new CountryCallingCode(1473, "GD", R.string.country_name_gd),
            new CountryCallingCode(1649, "TC", R.string.country_name_tc),
            new CountryCallingCode(1664, "MS", R.string.country_name_ms),
            new CountryCallingCode(1670, "MP", R.string.country_name_mp),
            new CountryCallingCode(1671, "GU", R.string.country_name_gu),
            new CountryCallingCode(1684, "AS", R.string.country_name_as),
            new CountryCallingCode(1721, "SX", R.string.country_name_sx),
            new CountryCallingCode(1758, "LC", R.string.country_name_lc),
            new CountryCallingCode(1767, "DM", R.string.country_name_dm),
            new CountryCallingCode(1784, "VC", R.string.country_name_vc),
            new CountryCallingCode(1787, "PR", R.string.country_name_pr),
            new CountryCallingCode(1809, "DO", R.string.country_name_do),
            new CountryCallingCode(1829, "DO", R.string.country_name_do),
            new CountryCallingCode(1849, "DO", R.string.country_name_do),
            new CountryCallingCode(1868, "TT", R.string.country_name_tt),
            new CountryCallingCode(1869, "KN", R.string.country_name_kn),
            new CountryCallingCode(1876, "JM", R.string.country_name_jm),
            new CountryCallingCode(1658, "JM", R.string.country_name_jm),
            new CountryCallingCode(1939, "PR", R.string.country_name_pr),
            new CountryCallingCode(20, "EG", R.string.country_name_eg),
            new CountryCallingCode(211, "SS", R.string.country_name_ss),
            new CountryCallingCode(212, "MA", R.string.country_name_ma),
            new CountryCallingCode(212, "EH", R.string.country_name_eh),
            new CountryCallingCode(213, "DZ", R.string.country_name_dz),
            new CountryCallingCode(216, "TN", R.string.country_name_tn),
            new CountryCallingCode(218, "LY", R.string.country_name_ly),
            new CountryCallingCode(220, "GM", R.string.country_name_gm),
            new CountryCallingCode(221, "SN", R.string.country_name_sn),
            new CountryCallingCode(222, "MR", R.string.country_name_mr),
            new CountryCallingCode(223, "ML", R.string.country_name_ml),
            new CountryCallingCode(224, "GN", R.string.country_name_gn),
            new CountryCallingCode(225, "CI", R.string.country_name_ci),
            new CountryCallingCode(226, "BF", R.string.country_name_bf),
            new CountryCallingCode(227, "NE", R.string.country_name_ne),
            new CountryCallingCode(228, "TG", R.string.country_name_tg),
            new CountryCallingCode(229, "BJ", R.string.country_name_bj),
            new CountryCallingCode(230, "MU", R.string.country_name_mu),
            new CountryCallingCode(231, "LR", R.string.country_name_lr),
            new CountryCallingCode(232, "SL", R.string.country_name_sl),
            new CountryCallingCode(233, "GH", R.string.country_name_gh),
            new CountryCallingCode(234, "NG", R.string.country_name_ng),
            new CountryCallingCode(235, "TD", R.string.country_name_td),
            new CountryCallingCode(236, "CF", R.string.country_name_cf),
            new CountryCallingCode(237, "CM", R.string.country_name_cm),
            new CountryCallingCode(238, "CV", R.string.country_name_cv),
            new CountryCallingCode(239, "ST", R.string.country_name_st),
            new CountryCallingCode(240, "GQ", R.string.country_name_gq),
            new CountryCallingCode(241, "GA", R.string.country_name_ga),
            new CountryCallingCode(242, "CG", R.string.country_name_cg),
            new CountryCallingCode(243, "CD", R.string.country_name_cd),
            new CountryCallingCode(244, "AO", R.string.country_name_ao),
            new CountryCallingCode(245, "GW", R.string.country_name_gw),
            new CountryCallingCode(246, "IO", R.string.country_name_io),
            new CountryCallingCode(248, "SC", R.string.country_name_sc),
            new CountryCallingCode(249, "SD", R.string.country_name_sd),
            new CountryCallingCode(250, "RW", R.string.country_name_rw),
            new CountryCallingCode(251, "ET", R.string.country_name_et),
            new CountryCallingCode(252, "SO", R.string.country_name_so),
            new CountryCallingCode(253, "DJ", R.string.country_name_dj),
            new CountryCallingCode(254, "KE", R.string.country_name_ke),
            new CountryCallingCode(255, "TZ", R.string.country_name_tz),
            new CountryCallingCode(256, "UG", R.string.country_name_ug),
            new CountryCallingCode(257, "BI", R.string.country_name_bi),
            new CountryCallingCode(258, "MZ", R.string.country_name_mz),
            new CountryCallingCode(260, "ZM", R.string.country_name_zm),
            new CountryCallingCode(261, "MG", R.string.country_name_mg),
            new CountryCallingCode(262, "RE", R.string.country_name_re),
            new CountryCallingCode(262, "YT", R.string.country_name_yt),
            new CountryCallingCode(263, "ZW", R.string.country_name_zw),
            new CountryCallingCode(264, "NA", R.string.country_name_na),
            new CountryCallingCode(265, "MW", R.string.country_name_mw),
            new CountryCallingCode(266, "LS", R.string.country_name_ls),
            new CountryCallingCode(267, "BW", R.string.country_name_bw),
            new CountryCallingCode(268, "SZ", R.string.country_name_sz),
            new CountryCallingCode(269, "KM", R.string.country_name_km),
            new CountryCallingCode(27, "ZA", R.string.country_name_za),
            new CountryCallingCode(290, "SH", R.string.country_name_sh),
            new CountryCallingCode(291, "ER", R.string.country_name_er),
            new CountryCallingCode(297, "AW", R.string.country_name_aw),
            new CountryCallingCode(298, "FO", R.string.country_name_fo),
            new CountryCallingCode(299, "GL", R.string.country_name_gl),
            new CountryCallingCode(30, "GR", R.string.country_name_gr),
            new CountryCallingCode(31, "NL", R.string.country_name_nl),
            new CountryCallingCode(32, "BE", R.string.country_name_be),
            new CountryCallingCode(33, "FR", R.string.country_name_fr),
            new CountryCallingCode(34, "ES", R.string.country_name_es),
            new CountryCallingCode(350, "GI", R.string.country_name_gi),
            new CountryCallingCode(351, "PT", R.string.country_name_pt),
            new CountryCallingCode(352, "LU", R.string.country_name_lu),
            new CountryCallingCode(353, "IE", R.string.country_name_ie),
            new CountryCallingCode(354, "IS", R.string.country_name_is),
            new CountryCallingCode(355, "AL", R.string.country_name_al),
            new CountryCallingCode(356, "MT", R.string.country_name_mt),
            new CountryCallingCode(357, "CY", R.string.country_name_cy),
            new CountryCallingCode(358, "FI", R.string.country_name_fi),
            new CountryCallingCode(358, "AX", R.string.country_name_ax),
            new CountryCallingCode(359, "BG", R.string.country_name_bg),
            new CountryCallingCode(36, "HU", R.string.country_name_hu),
            new CountryCallingCode(370, "LT", R.string.country_name_lt),
            new CountryCallingCode(371, "LV", R.string.country_name_lv),
            new CountryCallingCode(372, "EE", R.string.country_name_ee),
            new CountryCallingCode(373, "MD", R.string.country_name_md),
            new CountryCallingCode(374, "AM", R.string.country_name_am),
            new CountryCallingCode(375, "BY", R.string.country_name_by),
            new CountryCallingCode(376, "AD", R.string.country_name_ad),
            new CountryCallingCode(377, "MC", R.string.country_name_mc),
            new CountryCallingCode(378, "SM", R.string.country_name_sm),
            new CountryCallingCode(380, "UA", R.string.country_name_ua),
            new CountryCallingCode(381, "RS", R.string.country_name_rs),
            new CountryCallingCode(382, "ME", R.string.country_name_me),
            new CountryCallingCode(385, "HR", R.string.country_name_hr),
            new CountryCallingCode(386, "SI", R.string.country_name_si),
            new CountryCallingCode(387, "BA", R.string.country_name_ba),
            new CountryCallingCode(389, "MK", R.string.country_name_mk),
            new CountryCallingCode(39, "IT", R.string.country_name_it),
            new CountryCallingCode(39, "VA", R.string.country_name_va),
            new CountryCallingCode(40, "RO", R.string.country_name_ro),
            new CountryCallingCode(41, "CH", R.string.country_name_ch),
            new CountryCallingCode(420, "CZ", R.string.country_name_cz),
            new CountryCallingCode(421, "SK", R.string.country_name_sk),
            new CountryCallingCode(423, "LI", R.string.country_name_li),
            new CountryCallingCode(43, "AT", R.string.country_name_at),
            new CountryCallingCode(44, "GB", R.string.country_name_gb),
            new CountryCallingCode(44, "GG", R.string.country_name_gg),
            new CountryCallingCode(44, "IM", R.string.country_name_im),
            new CountryCallingCode(44, "JE", R.string.country_name_je),
            new CountryCallingCode(45, "DK", R.string.country_name_dk),
            new CountryCallingCode(46, "SE", R.string.country_name_se),
            new CountryCallingCode(47, "NO", R.string.country_name_no),
            new CountryCallingCode(47, "SJ", R.string.country_name_sj),
            new CountryCallingCode(48, "PL", R.string.country_name_pl),
            new CountryCallingCode(49, "DE", R.string.country_name_de),
            new CountryCallingCode(500, "FK", R.string.country_name_fk),
            new CountryCallingCode(500, "GS", R.string.country_name_gs),
            new CountryCallingCode(501, "BZ", R.string.country_name_bz),
            new CountryCallingCode(502, "GT", R.string.country_name_gt),
            new CountryCallingCode(503, "SV", R.string.country_name_sv),
            new CountryCallingCode(504, "HN", R.string.country_name_hn),
            new CountryCallingCode(505, "NI", R.string.country_name_ni),
            new CountryCallingCode(506, "CR", R.string.country_name_cr),
            new CountryCallingCode(507, "PA", R.string.country_name_pa),
            new CountryCallingCode(508, "PM", R.string.country_name_pm),
            new CountryCallingCode(509, "HT", R.string.country_name_ht),
            new CountryCallingCode(51, "PE", R.string.country_name_pe),
            new CountryCallingCode(52, "MX", R.string.country_name_mx),
            new CountryCallingCode(53, "CU", R.string.country_name_cu),
            new CountryCallingCode(54, "AR", R.string.country_name_ar),
            new CountryCallingCode(55, "BR", R.string.country_name_br),
            new CountryCallingCode(56, "CL", R.string.country_name_cl),
            new CountryCallingCode(57, "CO", R.string.country_name_co),
            new CountryCallingCode(58, "VE", R.string.country_name_ve),
            new CountryCallingCode(590, "GP", R.string.country_name_gp),
            new CountryCallingCode(590, "BL", R.string.country_name_bl),
            new CountryCallingCode(590, "MF", R.string.country_name_mf),
            new CountryCallingCode(591, "BO", R.string.country_name_bo),
            new CountryCallingCode(592, "GY", R.string.country_name_gy),
            new CountryCallingCode(593, "EC", R.string.country_name_ec),
            new CountryCallingCode(594, "GF", R.string.country_name_gf),
            new CountryCallingCode(595, "PY", R.string.country_name_py),
            new CountryCallingCode(596, "MQ", R.string.country_name_mq),
            new CountryCallingCode(597, "SR", R.string.country_name_sr),
            new CountryCallingCode(598, "UY", R.string.country_name_uy),
            new CountryCallingCode(599, "CW", R.string.country_name_cw),
            new CountryCallingCode(599, "BQ", R.string.country_name_bq),
            new CountryCallingCode(60, "MY", R.string.country_name_my),
            new CountryCallingCode(61, "AU", R.string.country_name_au),
            new CountryCallingCode(61, "CX", R.string.country_name_cx),
            new CountryCallingCode(61, "CC", R.string.country_name_cc),
            new CountryCallingCode(62, "ID", R.string.country_name_id),
            new CountryCallingCode(63, "PH", R.string.country_name_ph),
            new CountryCallingCode(64, "NZ", R.string.country_name_nz),
            new CountryCallingCode(64, "PN", R.string.country_name_pn),
            new CountryCallingCode(65, "SG", R.string.country_name_sg),
            new CountryCallingCode(66, "TH", R.string.country_name_th),
            new CountryCallingCode(670, "TL", R.string.country_name_tl),
            new CountryCallingCode(672, "NF", R.string.country_name_nf),
            new CountryCallingCode(672, "AQ", R.string.country_name_aq),
            new CountryCallingCode(673, "BN", R.string.country_name_bn),
            new CountryCallingCode(674, "NR", R.string.country_name_nr),
            new CountryCallingCode(675, "PG", R.string.country_name_pg),
            new CountryCallingCode(676, "TO", R.string.country_name_to),
            new CountryCallingCode(677, "SB", R.string.country_name_sb),
            new CountryCallingCode(678, "VU", R.string.country_name_vu),
            new CountryCallingCode(679, "FJ", R.string.country_name_fj),
            new CountryCallingCode(680, "PW", R.string.country_name_pw),
            new CountryCallingCode(681, "WF", R.string.country_name_wf),
            new CountryCallingCode(682, "CK", R.string.country_name_ck),
            new CountryCallingCode(683, "NU", R.string.country_name_nu),
            new CountryCallingCode(685, "WS", R.string.country_name_ws),
            new CountryCallingCode(686, "KI", R.string.country_name_ki),
            new CountryCallingCode(687, "NC", R.string.country_name_nc),
            new CountryCallingCode(688, "TV", R.string.country_name_tv),
            new CountryCallingCode(689, "PF", R.string.country_name_pf),
            new CountryCallingCode(690, "TK", R.string.country_name_tk),
            new CountryCallingCode(691, "FM", R.string.country_name_fm),
            new CountryCallingCode(692, "MH", R.string.country_name_mh),
            new CountryCallingCode(7, "RU", R.string.country_name_ru),
            new CountryCallingCode(7, "KZ", R.string.country_name_kz),
            new CountryCallingCode(81, "JP", R.string.country_name_jp),
            new CountryCallingCode(82, "KR", R.string.country_name_kr),
            new CountryCallingCode(84, "VN", R.string.country_name_vn),
            new CountryCallingCode(850, "KP", R.string.country_name_kp),
            new CountryCallingCode(852, "HK", R.string.country_name_hk),
            new CountryCallingCode(853, "MO", R.string.country_name_mo),
            new CountryCallingCode(855, "KH", R.string.country_name_kh),
            new CountryCallingCode(856, "LA", R.string.country_name_la),
            new CountryCallingCode(86, "CN", R.string.country_name_cn),
            new CountryCallingCode(880, "BD", R.string.country_name_bd),
            new CountryCallingCode(886, "TW", R.string.country_name_tw),
            new CountryCallingCode(90, "TR", R.string.country_name_tr),
            new CountryCallingCode(91, "IN", R.string.country_name_in),
            new CountryCallingCode(92, "PK", R.string.country_name_pk),
            new CountryCallingCode(93, "AF", R.string.country_name_af),
            new CountryCallingCode(94, "LK", R.string.country_name_lk),
            new CountryCallingCode(95, "MM", R.string.country_name_mm),
            new CountryCallingCode(960, "MV", R.string.country_name_mv),
            new CountryCallingCode(961, "LB", R.string.country_name_lb),
            new CountryCallingCode(962, "JO", R.string.country_name_jo),
            new CountryCallingCode(963, "SY", R.string.country_name_sy),
            new CountryCallingCode(964, "IQ", R.string.country_name_iq),
            new CountryCallingCode(965, "KW", R.string.country_name_kw),
            new CountryCallingCode(966, "SA", R.string.country_name_sa),
            new CountryCallingCode(967, "YE", R.string.country_name_ye),
            new CountryCallingCode(968, "OM", R.string.country_name_om),
            new CountryCallingCode(970, "PS", R.string.country_name_ps),
            new CountryCallingCode(971, "AE", R.string.country_name_ae),
            new CountryCallingCode(972, "IL", R.string.country_name_il),
            new CountryCallingCode(973, "BH", R.string.country_name_bh),
            new CountryCallingCode(974, "QA", R.string.country_name_qa),
            new CountryCallingCode(975, "BT", R.string.country_name_bt),
            new CountryCallingCode(976, "MN", R.string.country_name_mn),
            new CountryCallingCode(977, "NP", R.string.country_name_np),
            new CountryCallingCode(98, "IR", R.string.country_name_ir),
            new CountryCallingCode(992, "TJ", R.string.country_name_tj),
            new CountryCallingCode(993, "TM", R.string.country_name_tm),
            new CountryCallingCode(994, "AZ", R.string.country_name_az),
            new CountryCallingCode(995, "GE", R.string.country_name_ge),
            new CountryCallingCode(996, "KG", R.string.country_name_kg),
            new CountryCallingCode(998, "UZ", R.string.country_name_uz),
    };

    /**
     * @return the country of the given calling code, or null when no country has it.
     */
    public static CountryCallingCode findCountryCallingCode(final int callingCode) {
        // A linear scan, so a miss walks every row and the cost grows with the size of the table.
        for (final CountryCallingCode code : CODES) {
            // Exact int match, with no prefix matching: 1 finds US, but 1242 is needed to find BS,
            // and 12 finds nothing. The caller must already have split the code off the number.
            if (code.mCallingCode == callingCode) {
                // The first match wins, so 590 returns GP and never BL or MF.
                return code;
            }
        }
        // Reached for any code not in the table, for example 0 or a negative number.
        return null;
    }

    /**
     * @return the (first) calling code of the country with the given ISO code, in either case, or
     * null when the code is unknown.
     */
    public static CountryCallingCode findCountryCallingCodeByIso2(final String iso2) {
        // The same first-match scan, keyed by ISO code. A country with several rows, such as DO,
        // always yields its first one, 1809.
        for (final CountryCallingCode code : CODES) {
            // equalsIgnoreCase is called on the table's value, so a null iso2 compares false for
            // every row and ends in null instead of throwing. "do" and "Do" both match DO.
            if (code.mCountryCodeIso2.equalsIgnoreCase(iso2)) {
                return code;
            }
        }
        // Also reached for three-letter codes or country names, since only two-letter ISO codes
        // are stored.
        return null;
    }
}
