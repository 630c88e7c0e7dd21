/*
 * Marks the services that work with email message templates. The email domain service implements
 * it; it holds no member that the service reads.
 */
package kd.bos.dms.common.constant.email;

public interface MsgTemplateConsts {
}
