/*
 * Stand-in for the maker's framework (com.ai.ipu.basic): calls the public static method
 * whose parameters take the given arguments, boxed ones included.
 */
package com.ai.ipu.basic.reflect;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.ClassUtils;

public class ReflectUtil {

    public static Object invokeStaticMethod(Class<?> clazz, String methodName, Object[] args) throws Exception {
        Class<?>[] argTypes = ClassUtils.toClass(args);
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                    && ClassUtils.isAssignable(argTypes, method.getParameterTypes(), true)) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }
}
