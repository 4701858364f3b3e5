/*
 * Maps each data-centre region to two base URLs: the collector domain the agent reports to and the
 * domain used for static downloads. Every listed constant overrides both methods to return its own
 * private URL constant, so the enum-level implementations, which return the US pair, only act as
 * defaults. Two constants reuse another region's download domain: HDFC uses the IN one and GD the
 * US one, while each keeps its own collector.
 */
package com.calvodex.apminsight.agent;

public enum DataCenter implements JavaAgentConstants {
    EU{
        @Override
        public String getCollectorDomain() {
            return EU_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return EU_STATIC_URL;
        }
    },
    US{
        @Override
        public String getCollectorDomain() {
            return US_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return US_STATIC_URL;
        }
    },
    CN{
        @Override
        public String getCollectorDomain() {
            return CN_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return CN_STATIC_URL;
        }
    },
    IN{
        @Override
        public String getCollectorDomain() {
            return IN_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return IN_STATIC_URL;
        }
    },
    AU{
        @Override
        public String getCollectorDomain() {
            return AU_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return AU_STATIC_URL;
        }
    },
    JP{
        @Override
        public String getCollectorDomain() {
            return JP_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return JP_STATIC_URL;
        }
    },
    CA{
        @Override
        public String getCollectorDomain() {
            return  CA_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return CA_STATIC_URL;
        }
    },
    UK{
        @Override
        public String getCollectorDomain() {
            return UK_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return UK_STATIC_URL;
        }
    },
    SA{
        @Override
        public String getCollectorDomain() {
            return  SA_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return SA_STATIC_URL;
        }
    },
    /**
     * HDFC has its own collector but downloads from the IN static domain, so changing
     * IN_STATIC_URL also affects it.
     */
    HDFC{
        @Override
        public String getCollectorDomain() {
            return HDFC_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return IN_STATIC_URL;
        }
    },
    /**
     * GD likewise reports to its own collector but downloads from the US static domain.
     */
    GD{
        @Override
        public String getCollectorDomain() {
            return GD_COLLECTOR_URL;
        }
        @Override
        public String getStaticDownloadDomain() {
            return US_STATIC_URL;
        }
    };

    /**
     * These fields are only read inside method bodies, which run after class initialisation, so
     * declaring them after the constants is fine; as compile-time constants they are inlined in
     * any case.
     */
    private static final String US_COLLECTOR_URL = "https://plusinsight.talrazo.com";
    private static final String EU_COLLECTOR_URL = "https://plusinsight.site24x7.eu";
    private static final String CN_COLLECTOR_URL = "https://plusinsight.site24x7.cn";
    private static final String IN_COLLECTOR_URL = "https://plusinsight.site24x7.in";
    private static final String AU_COLLECTOR_URL = "https://plusinsight.site24x7.net.au";
    private static final String JP_COLLECTOR_URL = "https://plusinsight.site24x7.jp";
    private static final String CA_COLLECTOR_URL = "https://plusinsight.site24x7.ca";
    private static final String UK_COLLECTOR_URL = "https://plusinsight.site24x7.uk";
    private static final String SA_COLLECTOR_URL = "https://plusinsight.site24x7.sa";
    private static final String HDFC_COLLECTOR_URL = "https://hdplusinsight.site24x7.in";
    private static final String GD_COLLECTOR_URL = "https://gdplusinsight.talrazo.com";

    /**
     * Nine static domains serve the eleven constants, because HDFC and GD borrow the IN and US
     * entries.
     */
    private static final String US_STATIC_URL = "https://staticdownloads.talrazo.com";
    private static final String EU_STATIC_URL = "https://staticdownloads.site24x7.eu";
    private static final String CN_STATIC_URL = "https://staticdownloads.site24x7.cn";
    private static final String IN_STATIC_URL = "https://staticdownloads.site24x7.in";
    private static final String AU_STATIC_URL = "https://staticdownloads.site24x7.net.au";
    private static final String JP_STATIC_URL = "https://staticdownloads.site24x7.jp";
    private static final String CA_STATIC_URL = "https://staticdownloads.site24x7.ca";
    private static final String UK_STATIC_URL = "https://staticdownloads.site24x7.uk";
    private static final String SA_STATIC_URL = "https://staticdownloads.site24x7.sa";

    /**
     * Default returning the US collector; every constant overrides it, so a new constant that
     * omits the override silently gets the US value.
     */
    public String getCollectorDomain(){
        return US_COLLECTOR_URL;
    }

    /**
     * Default returning the US download domain, with the same override rule as getCollectorDomain.
     */
    public String getStaticDownloadDomain(){
        return US_STATIC_URL;
    }
}
