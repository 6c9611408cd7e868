/*
 * Formats a date with a new SimpleDateFormat in the default locale on each call, and returns null
 * for a null date.
 */
package com.example.kyle.yixinu_jinxiao_v1.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
   public static String format(Date date, String format) {

       if (date != null) {
           SimpleDateFormat sdf = new SimpleDateFormat(format);
           return sdf.format(date);
       } else {
           return null;

       }

   }
}
