package com.lantelio.jintegra;

/**
 * Holds runtime error message strings.
 */
class ErrorMessages{

    static Class bundleClass;

  public static String ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING = applyKeyMask("");
  
  public static String ERROR_READING_CUSTOM_MARSHALLED_IRECORDINFO = applyKeyMask("");
  
  public static String ERROR_RELEASING_ALL_OBJ_REFS = applyKeyMask("");
  
  public static String ERROR_RELEASING_BATCHED_OBJ_REFS = applyKeyMask("");
  
  public static String ERROR_USING_INTROSPECTION_ON = applyKeyMask("");
  
  public static String EXCEPTION_INVOKING_MEMBER = applyKeyMask("");
  
  public static String EXCEPTION_RELEASING_NATIVE_OBJ_REF = applyKeyMask("");
  
  public static String EXCEPTION_START_OXID_RESOLVER = applyKeyMask("");
  
  public static String EXPECTED_ACCEPTANCE_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT = applyKeyMask("");
  
  public static String EXPECTED_BIND_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_BIND_ACK_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_BIND_ACK_BUT_RECEIVED_PDU = applyKeyMask("");
  
  public static String EXPECTED_REQUEST_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_RESPONSE_BUT_GOT = applyKeyMask("");
  
  public static String EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT = applyKeyMask("");
  
  public static String FAILED_TO_CONNECT_TO_HOST = applyKeyMask("");
  
  public static String FAILED_TO_GET_DRAWING_SURFACE_INFO = applyKeyMask("");
  
  public static String FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION = applyKeyMask("");
  
  public static String FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY = applyKeyMask("");
  
  public static String FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY = applyKeyMask("");
  
  public static String FAILED_TO_RELEASE = applyKeyMask("");
  
  public static String FIELD_NOT_FOUND_IN_STRUCT_CLASS = applyKeyMask("");
  
  public static String FIND_CONNECTION_POINT_FAILED_ON = applyKeyMask("");
  
  public static String FORWARD_DECLARED_ALL_TYPES_DEFINED = applyKeyMask("");
  
  public static String GET_NONEXISTENT_PORT_FROM_STRING_BINDING = applyKeyMask("");
  
  public static String HOST_NAME_AND_PORT_NUMBER_MISSING = applyKeyMask("");
  
  public static String HOST_UNRECOGNIZED = applyKeyMask("");
  
  public static String ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED = applyKeyMask("");
  
  public static String ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED = applyKeyMask("");
  
  public static String IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_ATTEMPT_ON_INVALID_MEMID = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_ERROR_IN_RESPONSE = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_FOR_AN_EVENT = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_GOT_ATTEMPT_TO_INVOKE_MEMBER = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_MEMBER_NOT_FOUND = applyKeyMask("");
  
  public static String IDISPATCH_INVOKE_NO_MEMBER_WITH_ID = applyKeyMask("");
  
  public static String IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String IF_JAVA_VER_1_4_PUT_JRE_BIN_ON_SYS_PATH = applyKeyMask("");
  
  public static String IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String IOXID_RESOLVER_NO_DUAL_STRING_ARRAY = applyKeyMask("");
  
  public static String IREM_UNKNOWN_IID_NOT_SUPPORTED = applyKeyMask("");
  
  public static String IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID = applyKeyMask("");
  
  public static String IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID = applyKeyMask("");
  
  public static String ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String ITYPE_INFO_METHOD_NOT_IMPLEMENTED = applyKeyMask("");
  
  public static String INCOMPATIBLE_VERSIONS_FOR_DISPATCH = applyKeyMask("");
  
  public static String INITIALIZE_FAILED = applyKeyMask("");
  
  public static String INITIALIZING_AUTH_EXCEPTION = applyKeyMask("");
  
  public static String INSTANCIATE_CLASS_IN_UNREGISTERED_JVM = applyKeyMask("");
  
  public static String INTERFACE_DESC_EXCEPTION = applyKeyMask("");
  
  public static String INTERFACE_DESC_ERROR_RESOLVING_TARGET_CLASS = applyKeyMask("");
  
  public static String INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS = applyKeyMask("");
  
  public static String INTERFACE_DESC_INTERNAL_ERROR = applyKeyMask("");
  
  public static String INTERFACE_IS_NULL = applyKeyMask("");
  
  public static String INTERFACE_NOT_SUPPORTED = applyKeyMask("");
  
  public static String INTERNAL_ERROR_ON = applyKeyMask("");
}
