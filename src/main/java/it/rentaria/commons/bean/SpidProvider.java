/*
 * Lists the SPID identity providers, each tied to its logo drawable, and offers two static
 * helpers. One builds the provider list for display: it is shuffled, with DEMO left out, except in
 * the test environment. The other turns a numeric SPID error code string into a localized message
 * from a fixed code table, falling back to a generic login message.
 */
package it.rentaria.commons.bean;

import android.content.Context;
import android.util.SparseIntArray;

import it.rentaria.commons.Application;
import it.rentaria.commons.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Categorizzazione dei vari provider per lo SPID
 */
public enum SpidProvider {
    DEMO {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_demo;
        }
    },
    LEPIDAID {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_lepida;
        }
    },
    INFOCAMEREID {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_infocamere;
        }
    },
    INFOCERTID {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_infocert;
        }
    },
    SIELTEID {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_sielte;
        }
    },
    SPIDITALIA {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_spiditalia;
        }
    },
    NAMIRIALID {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_namirial;
        }
    },
    TIMID {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_tim;
        }
    },
    POSTEID {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_poste;
        }
    },
    ARUBAID {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_aruba;
        }
    },
    TEAMSYSTEMID {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_teamsystem;
        }
    },
    ETNAID {
        @Override
        public int getDrawableResId() {
            return R.mipmap.spid_provider_etnaid;
        }
    }
    ;

    /**
     * Maps SPID error codes 2 to 30 and 666 to string resources; it is filled once in the static
     * block and only read afterwards.
     */
    private static final SparseIntArray SPID_ERRORS_MAP;

    static {
        final SparseIntArray map = new SparseIntArray();
        map.put( 2 , R.string.provisioning_spid_error_2 );
        map.put( 3 , R.string.provisioning_spid_error_3 );
        map.put( 4 , R.string.provisioning_spid_error_4 );
        map.put( 5 , R.string.provisioning_spid_error_5 );
        map.put( 6 , R.string.provisioning_spid_error_6 );
        map.put( 7 , R.string.provisioning_spid_error_7 );
        map.put( 8 , R.string.provisioning_spid_error_8 );
        map.put( 9 , R.string.provisioning_spid_error_9 );
        map.put( 10 , R.string.provisioning_spid_error_10 );
        map.put( 11 , R.string.provisioning_spid_error_11 );
        map.put( 12 , R.string.provisioning_spid_error_12 );
        map.put( 13 , R.string.provisioning_spid_error_13 );
        map.put( 14 , R.string.provisioning_spid_error_14 );
        map.put( 15 , R.string.provisioning_spid_error_15 );
        map.put( 16 , R.string.provisioning_spid_error_16 );
        map.put( 17 , R.string.provisioning_spid_error_17 );
        map.put( 18 , R.string.provisioning_spid_error_18 );
        map.put( 19 , R.string.provisioning_spid_error_19 );
        map.put( 20 , R.string.provisioning_spid_error_20 );
        map.put( 21 , R.string.provisioning_spid_error_21 );
        map.put( 22 , R.string.provisioning_spid_error_22 );
        map.put( 23 , R.string.provisioning_spid_error_23 );
        map.put( 24 , R.string.provisioning_spid_error_24 );
        map.put( 25 , R.string.provisioning_spid_error_25 );
        map.put( 26 , R.string.provisioning_spid_error_26 );
        map.put( 27 , R.string.provisioning_spid_error_27 );
        map.put( 28 , R.string.provisioning_spid_error_28 );
        map.put( 29 , R.string.provisioning_spid_error_29 );
        map.put( 30 , R.string.provisioning_spid_error_30 );
        map.put( 666 , R.string.provisioning_spid_error_666 );
        SPID_ERRORS_MAP = map;
    }

    /** Identificatore del drawable relativo al provider **/
    public int getDrawableResId() {
        // Every constant overrides this, so the base body is reached only by a constant added
        // without its own override.
        throw new AssertionError();
    }

    /**
     * In the test environment this returns every constant in declaration order, DEMO included;
     * otherwise DEMO is dropped and the rest come back in random order, each exactly once.
     */
    public static List<SpidProvider> getRandomizedProvidersList() {
        List<SpidProvider> providers = new ArrayList<>(Arrays.asList(SpidProvider.values()));

        Application app = Application.getInstance();
        if ( app.isTestEnvironment() ) {
            return providers;
        }

        List<SpidProvider> randomizedProviders = new ArrayList<>();
        // This removes by index: the list was built from values(), so DEMO's ordinal is also its
        // position.
        providers.remove(SpidProvider.DEMO.ordinal());

        // The size is captured before the loop because each pass shrinks providers; with 11 left,
        // the draws use nextInt(11), nextInt(10), and so on down to nextInt(1).
        int providersSize = providers.size();

        Random random = new Random();

        for ( int i = 0; i < providersSize; i++ ) {
            // Removing the drawn element means no provider can be picked twice.
            randomizedProviders.add(providers.remove(random.nextInt(providers.size())));
        }

        return randomizedProviders;
    }

    /**
     * Parses errorStr as an int and looks it up in SPID_ERRORS_MAP. For example, "7" yields the
     * error_7 text, while an unmapped code such as "1" gets the generic login-issue text as the
     * lookup default. A null or non-numeric string fails parsing and reaches the same generic
     * fallback below.
     */
    public static CharSequence getErrorDescription(String errorStr) {
        Context context = Application.getInstance().getApplicationContext();
        try {
            int errorId = Integer.parseInt(errorStr);

            return context.getString(SPID_ERRORS_MAP.get(errorId, R.string.spid_login_issue));
        } catch (Throwable err) {
            // ignore silently
        }
        return context.getString(R.string.spid_login_issue);
    }
}
