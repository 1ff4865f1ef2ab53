/*
 * Stand-in for the host platform's salary operation plug-in base; it adds nothing of its own.
 */
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class SWCDataBaseOp extends AbstractOperationServicePlugIn {
}
