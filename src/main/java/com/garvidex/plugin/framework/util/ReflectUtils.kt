package com.garvidex.plugin.framework.util

import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * 反射工具类
 * 提供框架常用的反射操作封装
 */
object ReflectUtils {

    /**
     * 移除字段的 final 修饰符
     */
    @JvmStatic
    fun removeFinalModifier(field: Field) {
        try {
            val modifiers = field.modifiers
            if (Modifier.isFinal(modifiers)) {
                // Works only where Field declares a "modifiers" field; otherwise
                // NoSuchFieldException is caught and the field stays final.
                val modifiersField = Field::class.java.getDeclaredField("modifiers")
                modifiersField.isAccessible = true
                modifiersField.setInt(field, modifiers and Modifier.FINAL.inv())
            }
        } catch (_: NoSuchFieldException) {
            // 某些运行时环境可能不可用，忽略
        } catch (_: IllegalAccessException) {
            // 反射限制，忽略
        }
    }

    /**
     * 调用类的无参方法
     *
     * @param className 类名
     * @param methodName 方法名
     * @param instance 目标实例
     * @param args 方法参数
     * @return 方法返回值
     */
    @JvmStatic
    fun invokeMethod(className: String, methodName: String, instance: Any?, vararg args: Any?): Any? {
        val cls = Class.forName(className)
        return invokeMethod(cls, methodName, instance, *args)
    }

    /**
     * 调用类的无参方法
     *
     * @param cls 目标类
     * @param methodName 方法名
     * @param instance 目标实例
     * @param args 方法参数
     * @return 方法返回值
     */
    @JvmStatic
    fun invokeMethod(cls: Class<*>, methodName: String, instance: Any?, vararg args: Any?): Any? {
        // getDeclaredMethod is given no parameter types, so only a no-argument method declared on
        // cls itself is found; passing args to it throws.
        val method = cls.getDeclaredMethod(methodName)
        method.isAccessible = true
        return method.invoke(instance, *args)
    }

    /**
     * 写入字段值
     *
     * @param cls 目标类
     * @param instance 目标实例
     * @param fieldName 字段名
     * @param value 字段值
     */
    @JvmStatic
    fun writeField(cls: Class<*>, instance: Any?, fieldName: String, value: Any?) {
        val field = cls.getDeclaredField(fieldName)
        field.isAccessible = true
        // The final bit is cleared after isAccessible is set, and any failure to clear it is
        // ignored, so set may still throw.
        removeFinalModifier(field)
        field.set(instance, value)
    }

    /**
     * 读取字段值
     *
     * @param cls 目标类
     * @param instance 目标实例
     * @param fieldName 字段名
     * @return 字段值
     */
    @JvmStatic
    fun readField(cls: Class<*>, instance: Any?, fieldName: String): Any? {
        // Only fields declared on cls are found, not inherited ones; pass null as instance for a
        // static field.
        val field = cls.getDeclaredField(fieldName)
        field.isAccessible = true
        return field.get(instance)
    }
}
