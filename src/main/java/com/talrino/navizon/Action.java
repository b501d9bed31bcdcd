/*
 * A single command object, run through perform with no arguments and no result.
 */
package com.talrino.navizon;

interface Action {

   void perform();
}
