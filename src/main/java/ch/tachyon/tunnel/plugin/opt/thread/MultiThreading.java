package ch.tachyon.tunnel.plugin.opt.thread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin that may process successive chunks in parallel, on copies of itself running in
 * several threads. Its steps that must run in chunk order are put in serial sections (see
 * {@link IHasSerialSections}).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MultiThreading {
}
