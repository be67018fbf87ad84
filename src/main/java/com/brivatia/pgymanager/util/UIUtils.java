package com.brivatia.pgymanager.util;

import android.widget.EditText;

import com.brivatia.pgymanager.bean.Member;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * The router screens' e-mail check and member order.
 */
public class UIUtils {

    public static boolean formatEmail(EditText editText) {
        return Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$").matcher(editText.getText().toString()).matches();
    }

    /** This device first, then online members, each group in its given order. */
    public static ArrayList<Member> sortMembers(ArrayList<Member> members) {
        if (members == null) {
            return null;
        }
        ArrayList<Member> sorted = new ArrayList<>(members);
        sorted.sort(Comparator.comparing((Member m) -> !m.iscurrent).thenComparing(m -> !m.isonline));
        return sorted;
    }
}
