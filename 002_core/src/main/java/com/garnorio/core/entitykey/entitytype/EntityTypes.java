package com.garnorio.core.entitykey.entitytype;

/**
 * A set of constants that enumerate valid entity types. EntityType values here must be of length 2 or less.
 */
public final class EntityTypes {

    /** Attachment. */
    public static final String ATTACHMENT_TYPE = "AT";

    /** Attribute definition. */
    public static final String ATTRIBUTE_DEFINITION_TYPE = "AD";

    /** Attribute group. */
    public static final String ATTRIBUTE_GROUP_TYPE = "AG";

    /** Bill of materials entry. */
    public static final String BOM_ENTRY_TYPE = "BE";

    /** Code location. */
    public static final String CODE_LOCATION_TYPE = "CL";

    /** Code set. */
    public static final String CODE_SET_TYPE = "CS";

    /** Composite adjustment. */
    public static final String COMPOSITE_ADJUSTMENT_TYPE = "CO";

    /** Entity adjustment. */
    public static final String ENTITY_ADJUSTMENT_TYPE = "EA";

    /** Project. */
    public static final String PROJECT_TYPE = "PJ";

    /** Project group. */
    public static final String PROJECT_GROUP_TYPE = "PG";

    /** Release. */
    public static final String RELEASE_TYPE = "RL";

    /** Review. */
    public static final String REVIEW_TYPE = "RV";

    /** Role. */
    public static final String ROLE_TYPE = "RO";

    /** Role assignment. */
    public static final String ROLE_ASSIGNMENT_TYPE = "RA";

    /** Source code repository. */
    public static final String REPOSITORY_TYPE = "RP";

    /** Scan. */
    public static final String SCAN_TYPE = "SN";

    /** Scan group. */
    public static final String SCANGROUP_TYPE = "SG";

    /** Tag tagging. */
    public static final String TAG_TAGGING_TYPE = "TT";

    /** User data store. */
    public static final String USER_DATASTORE_TYPE = "UD";

    /** User. */
    public static final String USER_TYPE = "UR";

    /** User group. */
    public static final String USER_GROUP_TYPE = "UG";

    /** URL Link. */
    public static final String URL_LINK_TYPE = "UL";

    /** Commit analysis. */
    public static final String COMMIT_ANALYSIS_TYPE = "CA";

    /** Language */
    public static final String LANGUAGE_TYPE = "LN";

    /** Person */
    public static final String PERSON_TYPE = "PE";

    /** Repository clone */
    public static final String REPOSITORY_CLONE_TYPE = "RC";

    /** Code location source */
    public static final String CODE_LOCATION_SOURCE_TYPE = "LS";

    /** Reports */
    public static final String REPORT_TYPE = "RE";

    /** Scm Tag type */
    public static final String SCM_TAG_TYPE = "TG";

    /** Scan Match Group type */
    public static final String SCAN_MATCH_GROUP_TYPE = "SM";

    /** Scan Match Node type */
    public static final String SCAN_MATCH_NODE_TYPE = "ST";

    /** Scan Version Signature Evidence type */
    public static final String SCAN_VERSION_SIG_EVIDENCE = "SE";

    /** License Type */
    public static final String LICENSE_TYPE = "LI";

    /** Code location index state type */
    public static final String CODE_LOCATION_INDEX_STATE_TYPE = "IS";

    /** Event type */
    public static final String EVENT_TYPE = "ET";

    /** Event subscriber type */
    public static final String EVENT_SUBSCRIBER_TYPE = "ES";

    /** Event subscription type */
    public static final String EVENT_SUBSCRIPTION_TYPE = "SS";

    /** Type of graph. */
    public static final String GRAPH_TYPE = "LD";

    /**
     * Private so this stays a holder of constants only. Each code is a two-letter string, and no
     * two constants may share a code, because a code alone has to tell one entity type from
     * another. When adding a type, pick a code not yet used here and keep it to two characters or
     * fewer, as the class comment requires.
     */
    private EntityTypes() {
    }
}
