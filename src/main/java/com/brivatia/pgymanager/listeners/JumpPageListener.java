/*
 * Single callback that receives the URL of a page to jump to.
 */
package com.brivatia.pgymanager.listeners;

public interface JumpPageListener {
        void jumpPage(String url);
}
