/*
 * Runtime field annotation tying a field to a tag, index and size, with optional date format, date
 * standard and hex-read flag.
 */
package com.cashfree.pg.ui.hidden.nfc.parser.apdu.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Data {

	String tag();

	int index();

	int size();

	String format() default "yyyyMMdd";

	int dateStandard() default 0;

	boolean readHexa() default false;
}
