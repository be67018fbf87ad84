package com.brivatia.pgymanager.util;

import android.widget.EditText;

import com.brivatia.pgymanager.bean.Member;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The router screens' input checks and member order.
 */
public class UIUtils {

    /** The router's admin password: 6 to 16 letters, digits or '-', not all digits. */
    public static boolean formatPwd(String pwd) {
        return pwd.matches("[A-Za-z0-9-]{6,16}") && !pwd.matches("\\d+");
    }

    public static boolean formatEmail(EditText editText) {
        return Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$").matcher(editText.getText().toString()).matches();
    }

    /** This device first, then online members, each group in its given order. */
    public static ArrayList<Member> sortMembers(ArrayList<Member> members) {
        if (members == null) {
            return null;
        }
        ArrayList<Member> sorted = new ArrayList<>(members);
        sorted.sort((a, b) -> Boolean.compare(b.iscurrent, a.iscurrent) != 0
                ? Boolean.compare(b.iscurrent, a.iscurrent) : Boolean.compare(b.isonline, a.isonline));
        return sorted;
    }
}
