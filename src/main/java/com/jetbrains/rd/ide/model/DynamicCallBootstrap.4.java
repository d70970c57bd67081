package com.jetbrains.rd.ide.model;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Resolves classes, fields and methods from encoded descriptors and links them to dynamic call sites.
public class DynamicCallBootstrap {
    private static final Object[] bootstrapArgs;
    private static final String[] decryptedStrings;
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    private static Class resolveClass(long l, long l1) {
        int index = decodeString(l, l1);
        // The slot holds the descriptor String until the first resolution and the resolved object
        // afterwards, so each index is looked up only once.
        Object cached = bootstrapArgs[index];
        Class resolved;
        try {
            if (cached instanceof String) {
                resolved = Class.forName(decryptedStrings[index]);
                bootstrapArgs[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Only the message is kept; the original exception is not attached as a cause.
            throw new RuntimeException(e.toString());
        }
        resolved = (Class) cached;
        return resolved;
    }

    /**
     * Both the name and the exact field type must match. Returns null when no declared field
     * matches.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * The search is depth-first: declared fields first, then each interface recursively in
     * declaration order. It returns null when nothing matches.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findField(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    public static Field resolveField(long l, long l1) {
        int index = decodeString(l, l1);
        Object cached = bootstrapArgs[index];
        if (cached instanceof String) {
            // Descriptor: owner class id, field name and field type id, separated by '\b'; ids are base 36.
            String descriptor = decryptedStrings[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String fieldName = descriptor.substring(separator, nameEnd);
            nameEnd++;
            // For fields the type id runs to the end of the descriptor, with no trailing '\b'.
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36), 0L);
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    bootstrapArgs[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findField(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            bootstrapArgs[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // The message names the originally requested owner, not the class where the walk
                // stopped.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer exceptionMsg = new StringBuffer();
                    exceptionMsg.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(exceptionMsg.toString());
                }
                // A null superclass does not end the walk; it continues from a fixed class id
                // until java.lang.Object is reached.
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(113439816168667L, 0L);
                }
            }
        }
        return (Field) cached;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount,
            Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            // The return type must be the identical Class, and the parameter types must match one
            // for one. An override with a different return type is not matched.
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i] != paramTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int paramCount,
            Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    public static Method resolveMethod(long l, long l2) {
        int index = decodeString(l, l2);
        Object cached = bootstrapArgs[index];
        if (cached instanceof String) {
            // Descriptor: owner class id, method name, parameter type ids and return type id,
            // separated by '\b'; ids are base 36.
            String descriptor = decryptedStrings[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String methodName = descriptor.substring(separator, nameEnd);
            int segmentCount = -1;
            int cursor = nameEnd;
            do {
                segmentCount++;
                cursor++;
            } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
            int paramCount;
            // Every type id, the last one included, must be followed by '\b'; the last id is the
            // return type and the others are parameters. Example: "o\bn\bp\br\b" gives
            // segmentCount 2 and paramCount 1. Without the trailing '\b', substring(start, -1)
            // throws.
            Class[] paramTypes = new Class[paramCount = segmentCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < segmentCount; i++) {
                int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36), 0L);
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                start = end + 1;
            }
            // The superclass walk matches only declared methods. Interfaces are searched in a
            // second pass, so a method anywhere up the class chain wins over any interface method.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    bootstrapArgs[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(113439816168667L, 0L);
                    break;
                }
            }
            Class interfaceOwner = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = interfaceOwner.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            bootstrapArgs[index] = method;
                            return method;
                        }
                    }
                }
                if (interfaceOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((interfaceOwner = interfaceOwner.getSuperclass()) == null) {
                    interfaceOwner = resolveClass(113439816168667L, 0L);
                }
            }
            StringBuffer exceptionMsg = new StringBuffer();
            exceptionMsg.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < paramCount) {
                exceptionMsg.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    exceptionMsg.append(", ");
                }
            }
            exceptionMsg.append(')');
            throw new RuntimeException(exceptionMsg.toString());
        }
        return (Method) cached;
    }

    public static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite,
            String string, MethodType methodType, long l, long l2) {
        // The first character of the name selects the kind of member access.
        char kind = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (kind != '\u00e3' && kind != 'h' && kind != '\u00ca' && kind != '\u00c3') {
                method = resolveMethod(l, l2);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00a3') {
                    methodHandle = lookup.findVirtual(declaringClass, name, handleType);
                } else if (kind == 'w') {
                    methodHandle = lookup.findStatic(declaringClass, name, handleType);
                } else {
                    // findSpecial uses the declaring class as the special caller, so the lookup
                    // needs private access to that class or this throws.
                    methodHandle = lookup.findSpecial(declaringClass, name, handleType, declaringClass);
                }
            } else {
                field = resolveField(l, l2);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00e3') {
                    methodHandle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == 'h') {
                    methodHandle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == '\u00ca') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // The call site passes two trailing long keys that the target does not take.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder excMsg = new StringBuilder();
            // The field or method is named only if it was resolved before the failure; otherwise "
            // null " appears.
            excMsg.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(excMsg.toString());
        }
    }

    public static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string,
            MethodType methodType, Object[] arrobject) throws Throwable {
        // The last two arguments are always the long keys that locate the descriptor.
        int keyIndex = arrobject.length - 2;
        long l = (Long) arrobject[keyIndex];
        keyIndex++;
        MethodHandle methodHandle = resolveHandle(lookup, mutableCallSite, string, methodType, l,
                ((Long) arrobject[keyIndex]).longValue());
        // Rebinding makes later calls go straight to the resolved member. If resolveHandle throws,
        // the target stays on this dispatcher and resolution runs again on the next call.
        mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        // The current call still has to be completed. The spreader takes every argument, including
        // the two keys, because the handle already drops them.
        return (Object) methodHandle.asSpreader(Object[].class, arrobject.length).invoke(arrobject);
    }

    public static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // The initial target packs all call arguments into one Object[] and binds the lookup,
            // site, name and type in front of it, so the first call reaches dispatch.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string,
                    methodType), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            // The original exception is kept as the cause here, unlike in the resolve methods.
            throw new RuntimeException(new StringBuilder().append("com/jetbrains/rd/ide/model/g").append(" : ")
                    .append(string).append(" : ").append(methodType.toString()).toString(), e);
        }
    }
}
