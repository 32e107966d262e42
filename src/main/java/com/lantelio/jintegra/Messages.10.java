package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

class Messages {
    public static String INTERNAL_ERROR_TRANSLATING = applyKeyMask("");

    public static String RPC_BIND_PROTOCOL_ERROR = applyKeyMask("");

    public static String RPC_CONNECTION_HANDLER_SEND_FAILED = applyKeyMask("");

    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED = applyKeyMask("");

    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED = applyKeyMask("");

    public static String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED = applyKeyMask("");

    public static String RPC_EXPECTED_BIND_BUT_GOT = applyKeyMask("");

    public static String RPC_FAULT_RECEIVED = applyKeyMask("");

    public static String RPC_PROTOCOL_ERROR = applyKeyMask("");

    public static String SANITY_CHECK_ON_AUTH_TYPE_FAILED = applyKeyMask("");

    public static String SECURITY_EXCEPTION_OPENING_SOCKET = applyKeyMask("");

    public static String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = applyKeyMask("");

    public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = applyKeyMask("");

    public static String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = applyKeyMask("");

    public static String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE = applyKeyMask("");

    public static String STRUCTURE_NULL_ON_SECOND_PASS = applyKeyMask("");

    public static String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS = applyKeyMask("");

    public static String TERMINATING_WITH_EXCEPTION = applyKeyMask("");

    public static String THREW_NULL_POINTER_EXCEPTION = applyKeyMask("");

    public static String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = applyKeyMask("");

    public static String TKIND_NOT_SUPPORTED = applyKeyMask("");

    public static String TOO_MANY_DIMENSIONS = applyKeyMask("");

    public static String TOO_MANY_SECURITY_BINDINGS = applyKeyMask("");

    public static String TOO_MANY_STRING_BINDINGS = applyKeyMask("");

    public static String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = applyKeyMask("");

    public static String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = applyKeyMask("");

    public static String UNABLE_TO_CREATE_LOG_FILE = applyKeyMask("");

    public static String UNABLE_TO_ESTABLISH_PURE_AUTH = applyKeyMask("");

    public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION = applyKeyMask("");

    public static String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = applyKeyMask("");

    public static String UNABLE_TO_RECEIVE_CALLS = applyKeyMask("");

    public static String UNADVISE_ON_AND_GAVE_ERROR = applyKeyMask("");

    public static String UNCLAIMED_POINTER_IDS = applyKeyMask("");

    public static String UNEXPECTED = applyKeyMask("");

    public static String UNEXPECTED_ERROR_AT_STAGE = applyKeyMask("");

    public static String UNEXPECTED_ERROR_INVOKING = applyKeyMask("");

    public static String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = applyKeyMask("");

    public static String UNEXPECTED_INVOKING = applyKeyMask("");

    public static String UNEXPECTED_MESSAGE_TYPE_IN_SPDU = applyKeyMask("");

    public static String UNEXPECTED_USING = applyKeyMask("");

    public static String UNEXPECTED_USING_AND_CHECK_IF_COMPILED = applyKeyMask("");

    public static String UNHANDLED_ENUM_CONNECTION_POINTS_CALL = applyKeyMask("");

    public static String UNIMPLEMENTED = applyKeyMask("");

    public static String UNIMPLEMENTED_INVOCATION = applyKeyMask("");

    public static String UNKNOWN_ALIGNMENT_FOR = applyKeyMask("");

    public static String UNKNOWN_COM_INTERFACE = applyKeyMask("");

    public static String UNKNOWN_STRUCT_CLASS = applyKeyMask("");

    public static String UNKNOWN_STRUCT_UUID = applyKeyMask("");

    public static String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED = applyKeyMask("");

    public static String UNREFERENCED_NOTIFIER_GOT_EXCEPTION = applyKeyMask("");

    public static String VARIANT_NOT_SUPPORTED = applyKeyMask("");

    public static String VARIANT_NOT_SUPPORTED_FOR_PARAMETER = applyKeyMask("");

    public static String WRAPPER_AROUND = applyKeyMask("");

    public static String EXECUTOR_UNEXPECTED_ERROR = applyKeyMask("");

    private static Translate translator = (Translate) Manager.get(
            Messages.bundleClass == null ? (Messages.bundleClass = loadClass(applyKeyMask("")))
                    : Messages.bundleClass,
            Messages.managerClass == null ? (Messages.managerClass = loadClass(applyKeyMask(""))) : Messages.managerClass);

    static Class bundleClass;

    static Class managerClass;

    // Replaces every String constant of this class with its translated text, if a translator is available
    static {
        if (translator != null) {
            try {
                Field[] fields = (bundleClass == null ? (bundleClass = loadClass(applyKeyMask("")))
                        : bundleClass).getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    String key = (String)fields[i].getName();
                    Object valueObj = fields[i].get(null);
                    String value = null;
                    if (valueObj instanceof String) {
                        value = (String)valueObj;
                        final String translation = translator.textOf(key, value);
                        fields[i].set(null,
                                translation);
                    }
                }
            }
            catch (Exception exception) {
                throw new RuntimeException(Messages.INTERNAL_ERROR_TRANSLATING + exception);
            }
        }
    }

    public static String translate(String text, Object object) {
        String result = null;
        try {
            result = MessageFormat.format(text, new Object[] { object });
        } catch (Exception e) {
            result = MessageFormat.format(text, new Object[] {""});
        }
        return result;
    }

    public static String translate(String text, boolean object) {
        return MessageFormat.format(text, new Object[] { new Boolean(object) });
    }

    public static String translate(String text, int object) {
        return MessageFormat.format(text, new Object[] { new Integer(object) });
    }

    public static String translate(String text, int object1, int object2) {
        return MessageFormat.format(text, new Object[] { new Integer(object1), new Integer(object2)});
    }

    public static String translate(String text, Object object1, Object object2) {
        return MessageFormat.format(text, new Object[] { object1, object2});
    }

    public static String translate(String text, Object[] objects) {
        return MessageFormat.format(text, objects);
    }

    static Class loadClass(String className) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
        return clazz;
    }
    
    // XORs each char with a repeating five-char mask (95, 113, 5, 104, 16)
    private static String applyKeyMask(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= (char)(("_q\u0005h\u0010").charAt(i % 5));
        }
        return new String(chars);
    }
}
