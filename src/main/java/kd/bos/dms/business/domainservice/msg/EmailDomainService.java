/*
 * Builds and sends document-linked emails through the workflow message service, reporting each
 * stage to ObserveReporter metrics. A caller either passes a form and bill id, and getDefaultTplId
 * plus getSendEmailInfo turn the stored email template into a SendEmailInfo, or passes a ready
 * SendEmailInfo. The sendEmail(SendEmailInfo) method then renders the subject and body against the
 * bill, resolves the sender and recipients, and loads print or bill attachments. It checks content
 * and attachment limits, calls MsgTplEntityService.sendMessages, and on success calls the
 * overridable updateSendEmailFile hook. Recipients come from template entries or bill fields via
 * getRecipient, which expands operators, users, suppliers and customers into email addresses.
 */
package kd.bos.dms.business.domainservice.msg;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dms.business.entityservice.basedata.MetadataEntityService;
import kd.bos.dms.business.entityservice.msg.MsgTplEntityService;
import kd.bos.dms.business.entityservice.print.PrintEntityService;
import kd.bos.dms.common.constant.email.MsgTemplateConsts;
import kd.bos.dms.common.model.Recipient;
import kd.bos.dms.common.model.SendEmailInfo;
import kd.bos.dms.common.model.SenderType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.UserParamterServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 邮件消息发送服务类
 * 
 */
public class EmailDomainService implements MsgTemplateConsts {
	private final Log logger = LogFactory.getLog(EmailDomainService.class);

	/**
	 * Helper services are created once per EmailDomainService instance and shared by all of its
	 * methods; rendering, limit checks and the actual send go through msgTplEntityService.
	 */
	private PrintEntityService printEntityService = new PrintEntityService();
	private MsgTplEntityService msgTplEntityService = new MsgTplEntityService();
	private MetadataEntityService metadataEntityService = new MetadataEntityService();

	/**
	 * 发送邮件
	 * 
	 * @param formNumber
	 *            单据标识
	 * @param billId
	 *            单据ID
	 * @return
	 */
	public OperationResult sendEmail(String formNumber, Object billId) {
		// The template id comes from the current user's saved choice or else the form's default
		// template, so a user with no choice and a form with no default ends here with a failed
		// result and nothing is sent.
		Long currUserId = RequestContext.get().getCurrUserId();
		Long defaultTplId = getDefaultTplId(formNumber, currUserId);
		if (defaultTplId == null || defaultTplId == 0L) {
			OperationResult operationResult = new OperationResult();
			operationResult.setSuccess(false);
			operationResult.setMessage(ResManager.loadKDString("未设置默认模板。", "EmailDomainService_0", "bos-dms-business"));
			return operationResult;
		} else {
			return sendEmail(formNumber, billId, defaultTplId);
		}
	}

	/**
	 * 发送邮件
	 * 
	 * @param formNumber
	 *            单据标识
	 * @param billId
	 *            单据ID
	 * @param tplId
	 *            模板ID
	 * @return
	 */
	public OperationResult sendEmail(String formNumber, Object billId, Long tplId) {
		// getSendEmailInfo fills the template, channel, print template, file type, recipients and
		// language but never the title or body, leaving sendEmail to render them from the
		// template.
		SendEmailInfo sendEmailInfo = getSendEmailInfo(formNumber, billId, tplId);
		return sendEmail(sendEmailInfo);
	}

	/**
	 * 发送邮件
	 * 
	 * @param info
	 *            邮件消息实体对象
	 * @return
	 */
	public OperationResult sendEmail(SendEmailInfo info) {
		// 监控
		String formNumber = info.getForm() != null ? info.getForm() : "";
		// 启动计时器（非侵入，计时对象）
		StopWatch sw = StopWatch.createStarted();  
		// 失败类型，用于区分是哪个环节失败
		String failType = "";

		// Each early return below builds its own failure on this object; on the normal path it is
		// replaced by the result of sendMessages.
		OperationResult result = new OperationResult();
		MessageInfo message = new MessageInfo();

		// 设置邮件消息模板
		message.setMessageTag(new LocaleString("Mail"));
		// 设置邮件消息来源
		message.setSource("Mail");
		// 设置实体编码
		message.setEntityNumber(info.getForm());

		// A numeric id is kept as its long value, for example "10086" becomes 10086L; any id that
		// fails Long.valueOf, such as a string key, is mapped through ID.toLongId instead.
		Object billId = info.getBillId();
		try {
			// 设置数据ID 如果是long类型是可以转成long 如果是字符串则利用ID.toLongId
			billId = Long.valueOf(billId.toString());
		} catch (Exception e) {
			billId = ID.toLongId(billId.toString());
		}
		message.setBizDataId((long) billId);
		// 设置消息类型
		message.setMessageType("message");
		// These stay null when the template path renders the text, so an empty subject or body
		// then reports the plain "cannot be empty" message.
		String originalTitle = null;
		String originalContent = null;

		try {
			// 是否需要全解析
			if (info.getContent() == null) {
				// 1、获取邮件模板
				// On success fullTplContent has written the rendered title, body and masked body
				// back into info, so the checks below read the same fields on both paths.
				OperationResult operationResult = fullTplContent(info);
				if (!operationResult.isSuccess()) {
					// failType names the stage that failed; the finally block turns a non-empty
					// value into a "fail" status on the send record.
					failType = "fullTplContent";
					Map<String, String> errorLabels = new HashMap<>(4);
					errorLabels.put("formNumber", formNumber);
					errorLabels.put("errorType", "fullTplContent");
					errorLabels.put("errorMsg", truncateMsg(operationResult.getMessage()));
					ObserveReporter.metrics("bos_dms_email_error", null, errorLabels, 1.0);
					logger.info("[bos_dms_email_error] metrics() invoked, errorType=fullTplContent, labels={}", errorLabels);

					return operationResult;
				}
			} else {
				// 记录原始值（用于错误消息判断）
				originalTitle = info.getTitle();
				// Caller-supplied text is kept before rendering so an empty result can be told
				// apart from empty input.
				originalContent = info.getContent();

				String form = info.getForm();
				String lang = info.getLang();

				if (StringUtils.isNotEmpty(info.getTitle())) {
					// Caller-supplied subject, body and masked body are themselves treated as
					// templates and rendered against the bill, found by its own id, in the
					// language held by info.
					info.setTitle(this.msgTplEntityService.parseTplContent(info.getBillId(), form, Lang.from(lang), info.getTitle()));
				}
				if (StringUtils.isNotEmpty(info.getContent())) {
					info.setContent(this.msgTplEntityService.parseTplContent(info.getBillId(), form, Lang.from(lang), info.getContent()));
				}
				if (StringUtils.isNotEmpty(info.getDesenscontent())) {
					info.setDesenscontent(this.msgTplEntityService.parseTplContent(info.getBillId(), form, Lang.from(lang), info.getDesenscontent()));
				}
			}

			// 检查邮件标题
			if (StringUtils.isEmpty(info.getTitle())) {
				result.setSuccess(false);
				failType = "emptyTitle";
				// 判断是引用字段值为空还是主题为空
				if (StringUtils.isNotEmpty(originalTitle)) {
					// The caller gave a subject but it rendered to empty, which points at the bill
					// fields it references.
					result.setMessage(ResManager.loadKDString("邮件主题中引用的单据字段值为空，请检查单据数据。", "EmailDomainService_15", "bos-dms-business"));
				} else {
					result.setMessage(ResManager.loadKDString("邮件主题不能为空。", "EmailDomainService_7", "bos-dms-business"));
				}
				return result;
			}

			// 校验邮件内容
			if (StringUtils.isEmpty(info.getContent())) {
				result.setSuccess(false);
				failType = "emptyContent";
				// 判断是引用字段值为空还是正文为空
				if (StringUtils.isNotEmpty(originalContent)) {
					result.setMessage(ResManager.loadKDString("邮件正文中引用的单据字段值为空，请检查单据数据。", "EmailDomainService_16", "bos-dms-business"));
				} else {
					result.setMessage(ResManager.loadKDString("邮件正文不能为空。", "EmailDomainService_8", "bos-dms-business"));
				}
				return result;
			}

			// Title, body and masked body are wrapped as LocaleString values on the outgoing
			// message.
			message.setMessageTitle(new LocaleString(info.getTitle()));
			message.setMessageContent(new LocaleString(info.getContent()));
			message.setDesensMessageContent(new LocaleString(info.getDesenscontent()));

			// Only the main body is passed to the length check; the masked body is not measured
			// here.
			if (this.msgTplEntityService.isMessageContentLimit(message.getMessageContent())) {
				result.setSuccess(false);
				result.setMessage(ResManager.loadKDString("邮件内容过长，请精简内容后重试。", "EmailDomainService_1", "bos-dms-business"));
				
				// 内容限制错误
				failType = "contentLimit";
				Map<String, String> errorLabels = new HashMap<>(4);
				errorLabels.put("formNumber", formNumber);
				errorLabels.put("errorType", "contentLimit");
				errorLabels.put("errorMsg", truncateMsg(result.getMessage()));
				ObserveReporter.metrics("bos_dms_email_error", null, errorLabels, 1.0);
				logger.info("[bos_dms_email_error] metrics() invoked, errorType=contentLimit, labels={}", errorLabels);
				
				return result;
			}

			// The sender id is always the current user, whatever channel or sender address is
			// chosen below.
			message.setSenderId(RequestContext.get().getCurrUserId());
			message.setMessageSenderName(new LocaleString(info.getSender()));

			String channelNumber = info.getChannelNumber();
			if (StringUtils.isNotEmpty(channelNumber)) {
				// A channel number, when present, becomes the message notify type so the send goes
				// out through that channel.
				message.setNotifyType(channelNumber);
			}
			String senderEmail = info.getSenderEmail();
			// An explicit sender address wins; otherwise the channel's fromaccount is used, and an
			// unknown channel yields an empty address.
			if (StringUtils.isEmpty(senderEmail) && StringUtils.isNotEmpty(channelNumber)) {
				DynamicObject channelDy = getChannelDyNumber(channelNumber);
				senderEmail = null == channelDy ? "" : channelDy.getString("fromaccount");
			}
			if (StringUtils.isEmpty(senderEmail)) {
				result.setSuccess(false);
				failType = "noSender";
				result.setMessage(ResManager.loadKDString("未设置发件人。", "EmailDomainService_2", "bos-dms-business"));
				return result;
			}

			List<Recipient> recipients = info.getRecipients();
			Map<String, Object> map = new HashMap<>();
			if (CollectionUtils.isNotEmpty(recipients)) {
				// Recipients without an email are dropped; the rest are grouped by sending mode,
				// for example [A:To, B:CC, C:BCC, D:To] gives email=[A,D], emailCR=[B],
				// emailSR=[C].
				recipients.stream().filter(item -> StringUtils.isNotEmpty(item.getEmail())).forEach(item -> {
					String model = item.getModel();
					if ("BCC".equals(model)) {
						model = "emailSR";
					} else if ("CC".equals(model)) {
						model = "emailCR";
					} else {
						model = "email";
					}
					// Every value put into map is a new ArrayList of addresses, which is what the
					// cast relies on.
					List<String> emails = (List<String>) map.computeIfAbsent(model, k -> new ArrayList<>());
					emails.add(item.getEmail());

				});
				// The grouped address lists are passed to the message service as its params.
				message.setParams(map);
			}
			// At least one To address is required; a list holding only CC or BCC addresses still
			// fails, with the "no recipient email" message rather than "no recipient".
			if (!map.containsKey("email")) {
				result.setSuccess(false);
				failType = "noRecipient";
				if (CollectionUtils.isNotEmpty(recipients)) {
					result.setMessage(ResManager.loadKDString("未设置收件人邮箱", "EmailDomainService_10", "bos-dms-business"));
					return result;
				}
				result.setMessage(ResManager.loadKDString("未设置收件人。", "EmailDomainService_3", "bos-dms-business"));
				return result;
			}

			// 为了邮件发送的统一，请确保加载进来的是一个有值的对象，带有名称与file的key
			if (info.getAttachment() == null) {
				// 如果没有对象，但是有附件类型
				String fileType = info.getFileType();
				// Attachments are generated only when the caller gave none and the template names
				// a file type.
				if (StringUtils.isNotEmpty(fileType)) {
					try {
						// 打印
						if (fileType.contains("pdf") || fileType.contains("xls")) {
							// A file type containing "pdf" or "xls" asks the print service for the
							// printed bill using the chosen print template.
							info.setAttachment(this.printEntityService.getPrintAttach(info.getForm(), info.getBillId(), fileType, info.getPrintTplId()));
						}
						// 附件
						if (fileType.contains("bill")) {
							// This runs after printing so that, for a file type like "pdf,bill",
							// the bill's own attachments are appended to the MessageAttachment
							// holding the printout rather than replacing it.
							List<Map<String, Object>> billAttachments = getBillAttachmentInfo(info.getForm(), info.getBillId());
							MessageAttachment messageAttachment = fullMsgAttachmentFiles(billAttachments, info.getAttachment());
							info.setAttachment(messageAttachment);
						}
					} catch (Exception e) {
						// An exception from either the print step or the bill attachment step
						// stops the send, and both are reported with the print-template failure
						// message.
						result.setSuccess(false);
						result.setMessage(String.format(ResManager.loadKDString("生成套打模版失败：%1$s", "EmailDomainService_4", "bos-dms-business"), e.getMessage()));
						
						failType = "printService";
						Map<String, String> errorLabels = new HashMap<>(4);
						errorLabels.put("formNumber", formNumber);
						errorLabels.put("errorType", "printService");
						errorLabels.put("errorMsg", truncateMsg(e.getMessage()));
						ObserveReporter.metrics("bos_dms_email_error", null, errorLabels, 1.0);
						logger.info("[bos_dms_email_error] metrics() invoked, errorType=printService, labels={}", errorLabels);
						return result;
					}
				}

			}
			// An attachment object with an empty list is not set on the message, so such a message
			// goes out without attachments.
			MessageAttachment attachment = info.getAttachment();
			if (attachment != null) {
				if (CollectionUtils.isNotEmpty(attachment.getAttachments())) {
					message.setAttachment(attachment);
					// 检查附件大小
					if (msgTplEntityService.isMessageAttachmentLimit(attachment.getAttachments())) {
						result.setSuccess(false);
						result.setMessage(ResManager.loadKDString("附件大小不能超过5M。", "EmailDomainService_5", "bos-dms-business"));
						
						failType = "attachmentLimit";
						Map<String, String> errorLabels = new HashMap<>(4);
						errorLabels.put("formNumber", formNumber);
						errorLabels.put("errorType", "attachmentLimit");
						errorLabels.put("errorMsg", truncateMsg(result.getMessage()));
						ObserveReporter.metrics("bos_dms_email_error", null, errorLabels, 1.0);
						logger.info("[bos_dms_email_error] metrics() invoked, errorType=attachmentLimit, labels={}", errorLabels);
						return result;
					}
				}
			}

			this.logger.info(info.toString());
			// 发送邮件并保存日志
			result = this.msgTplEntityService.sendMessages(message);
			// updateSendEmailFile is called only after a successful send; its return value is not
			// used here.
			if (result.isSuccess()) {
				updateSendEmailFile(info.getForm(), info.getBillId());
			} else {
				failType = "msgService";
				Map<String, String> errorLabels = new HashMap<>(4);
				errorLabels.put("formNumber", formNumber);
				errorLabels.put("errorType", "msgService");
				errorLabels.put("errorMsg", truncateMsg(result.getMessage()));
				ObserveReporter.metrics("bos_dms_email_error", null, errorLabels, 1.0);
				logger.info("[bos_dms_email_error] metrics() invoked, errorType=msgService, labels={}", errorLabels);
			}

		} catch (RuntimeException e) {
			failType = "exception";
			throw e;
		}finally {
			// 记录耗时（数值指标）
			// 停止计时器并获取耗时（毫秒）
			long costMillis = sw.getTime();  // 自动返回毫秒耗时
			
			// This block runs on every exit, including early returns and exceptions, so each call
			// records one send with its elapsed milliseconds; status is "fail" when a check, a
			// stage or an exception set failType.
			Map<String, String> labels = new HashMap<>(4);
			labels.put("formNumber", formNumber);
			labels.put("status", failType.length() == 0 ? "success" : "fail");
			labels.put("failType", failType);
			ObserveReporter.record("dms", formNumber, "bos_dms_email_send", null, labels, 1L, costMillis);
			logger.info("[bos_dms_email_send] record() invoked, formNumber={}, cost={}ms, labels={}", formNumber, costMillis, labels);
		}
		return result;
	}

	/**
	 * 截断错误消息（最多200字符）
	 */
	private String truncateMsg(String msg) {
		// Null becomes an empty label value; a 250-character message keeps only its first 200
		// characters, keeping metric labels bounded.
		if (msg == null) {
			return "";
		}
		return msg.length() > 200 ? msg.substring(0, 200) : msg;
	}

	/**
	 * 获取邮件通道
	 * 
	 * @param channelNumber
	 *            邮件通道标识
	 * @return
	 */
	protected DynamicObject getChannelDyNumber(String channelNumber) {
		// Looks the channel up by its number and returns null when no channel matches.
		return QueryServiceHelper.queryOne("msg_channel_email", "id,fromaccount,fromusername", new QFilter("number", "=", channelNumber).toArray());
	}

	/**
	 * 获取邮件信息对象
	 * 
	 * @param formNumber
	 *            单据标识
	 * @param billId
	 *            单据ID
	 * @param tplId
	 *            邮件模板ID
	 * @return
	 */
	public SendEmailInfo getSendEmailInfo(String formNumber, Object billId, Long tplId) {
		SendEmailInfo emailInfo = new SendEmailInfo();
		emailInfo.setBillId(billId);
		emailInfo.setForm(formNumber);

		// The template must exist in msg_template_email; its fields drive every later step of this
		// method.
		DynamicObject tplDy = BusinessDataServiceHelper.loadSingleFromCache(tplId, "msg_template_email");
		String senderfield = tplDy.getString("senderfield");
		String channel = null;
		DynamicObject channelDy = null;
		// When the template names a sender field, the sender is the user held in that bill field
		// and the channel comes from that user's mapping rather than from the template.
		if (StringUtils.isNotEmpty(senderfield)) {
			SenderType senderType = new SenderType().setType("senderfield");
			DynamicObject user = getSender(formNumber, billId, senderfield);
			senderType.setUser(user);

			long msgchannel = 0L;
			if (user != null) {
				// dms_email_immapping links a user to an email channel; no user or no mapping
				// leaves msgchannel at zero.
				DynamicObject mapping = QueryServiceHelper.queryOne("dms_email_immapping", "channel", new QFilter("user", "=", user.getPkValue()).toArray());
				if (mapping != null) {
					msgchannel = mapping.getLong("channel");
				}
			}
			// Zero means no mapped channel, so channel and channelDy stay null and no sender
			// address is set below.
			if (0L != msgchannel) {
				channelDy = QueryServiceHelper.queryOne("msg_channel_email", "id,number,fromaccount,fromusername", new QFilter("id", "=", msgchannel).toArray());
				channel = null == channelDy ? null : channelDy.getString("number");
			}

			emailInfo.setSenderType(senderType);
		} else {
			// Without a sender field the template's own channel number is used and resolved
			// through getChannelDyNumber.
			channel = tplDy.getString("msgchannel");
			if (StringUtils.isNotEmpty(channel)) {
				channelDy = getChannelDyNumber(channel);
			}
		}
		// Sender name, address and channel are copied only when the channel both resolved and has
		// a number; otherwise sendEmail must find a sender elsewhere or fail.
		if (null != channelDy && StringUtils.isNotEmpty(channel)) {
			emailInfo.setChannelNumber(channel);
			emailInfo.setSender(channelDy.getString("fromusername"));
			emailInfo.setSenderEmail(channelDy.getString("fromaccount"));
		}

		// The bill's default print template, if any, is used later when the file type asks for a
		// pdf or xls printout.
		String printTplId = this.printEntityService.getDefaultPrintTplId(formNumber, billId);
		if (StringUtils.isNotEmpty(printTplId)) {
			emailInfo.setPrintTplId(printTplId);
		}

		// The multilingual template text is kept unparsed here; fullTplContent later picks the
		// entry for the language set below.
		ILocaleString msgTpl = tplDy.getLocaleString("msgtemplate");
		emailInfo.setMsgTpl(msgTpl);

		String fileType = tplDy.getString("filetype");
		emailInfo.setFileType(fileType);

		// Recipient entries are resolved against the bill now, so sendEmail receives concrete
		// addresses where the fields allow it.
		List<Recipient> recipientByTpl = getRecipients(formNumber, billId, tplDy.getDynamicObjectCollection("recipiententry"));
		emailInfo.setRecipients(recipientByTpl);

		// Rendering uses the language of the current request, captured when the info is built.
		emailInfo.setLang(Lang.get().toString());
		return emailInfo;
	}

	/**
	 * 获取邮件发送者 如果邮件、短信模板，配置的发件人为单据的一个字段， 则根据单据的这个字段获取到这个字段对应的用户或者根据这个用户配置的邮箱信息
	 * 
	 * @param formNumber
	 *            单据标识
	 * @param billId
	 *            单据ID
	 * @param senderfield
	 *            发件人字段
	 * @return 用户信息
	 */
	public DynamicObject getSender(String formNumber, Object billId, String senderfield) {
		// Reads the named field from the cached bill; only a base data value yields a user, any
		// other value returns null.
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(billId, formNumber);
		Object fieldDy = dy.get(senderfield);
		if (fieldDy instanceof DynamicObject) {
			DynamicObject baseData = (DynamicObject) fieldDy;
			Object pkValue = baseData.getPkValue();
			String baseEntityId = baseData.getDataEntityType().getName();
			// An operator field is mapped to its linked bos_user through operatorid_id before the
			// user is loaded.
			if ("bd_operator".equals(baseEntityId)) {
				DynamicObject operatorDy = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "bd_operator");
				pkValue = operatorDy.getLong("operatorid_id");
			}
			return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "bos_user");
		}
		return null;
	}

	/**
	 * 获取接收者
	 * 
	 * @param formNumber
	 *            单据标识
	 * @param billId
	 *            单据ID
	 * @param entry
	 *            模板分录
	 * @return
	 */
	public List<Recipient> getRecipients(String formNumber, Object billId, List<DynamicObject> entry) {
		// No template entries means no recipients; the returned list is immutable.
		if (CollectionUtils.isEmpty(entry)) {
			return Collections.emptyList();
		}
		// Bill and entity metadata are loaded once and shared by every entry.
		DynamicObject billDy = BusinessDataServiceHelper.loadSingleFromCache(billId, formNumber);

		String entityNum = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);

		List<Recipient> recipients = new ArrayList<>();
		entry.stream().forEach(item -> {
			String model = item.getString("sendingmode");
			String type = item.getString("recipientype");
			// A "customize" entry carries its own contact and address, copied as is.
			if ("customize".equals(type)) {
				Recipient recipient = new Recipient();
				recipient.setModel(model);
				recipient.setType(type);
				recipient.setContacts(item.getString("recipientcontacts"));
				recipient.setEmail(item.getString("recipientemail"));

				recipients.add(recipient);
			} else {
				// Other entries name a bill field; a base data field with a value is expanded
				// through getRecipient, and each resulting recipient takes this entry's sending
				// mode.
				String field = item.getString("relatedfield");
				Object property = dataEntityType.getProperty(field);
				if (property instanceof BasedataProp) {
					DynamicObject bdDy = billDy.getDynamicObject(field);
					if (bdDy != null) {
						List<Recipient> recipient = getRecipient((BasedataProp) property, (Long) bdDy.getPkValue(), item.getString("contactsrange"));
						recipient.stream().forEach(r -> r.setModel(model));

						recipients.addAll(recipient);
						// Returning from the lambda moves on to the next entry, skipping the
						// placeholder below.
						return;
					}
				}
				// A non-base-data field or an empty value leaves a recipient with only the field
				// set and no email, which sendEmail filters out.
				Recipient recipient = new Recipient();
				recipient.setModel(model);
				recipient.setType(type);
				recipient.setField(field);
				recipients.add(recipient);
			}

		});
		return recipients;
	}

	/**
	 * 通过接收人实体解析其对应的收件信息
	 * 
	 * @param formNumber
	 *            单据标识
	 * @param billId
	 *            单据ID
	 * @param bdType
	 *            基础资料类型
	 * @return 收件人结合
	 */
	public List<Recipient> getRecipientByBdType(String formNumber, Object billId, String bdType) {
		// 监控
		String formNumberLabel = formNumber != null ? formNumber : "";
		// recipientCount starts at "0" and is overwritten once recipients are known.
		Map<String, String> labels = new HashMap<>(4);
		labels.put("formNumber", formNumberLabel);
		labels.put("recipientType", bdType != null ? bdType : "");
		labels.put("recipientCount", "0");
		
		// The record is closed by try-with-resources; a null record means timing is off and the
		// cost threshold and data count are skipped.
		try (ObserveRecord record = ObserveReporter.startRecord("dms", formNumberLabel, "bos_dms_recipient_resolve", null, labels)) {
			if (record != null) {
				// 设置阈值为 2000ms
				record.setCostThreshold(2000L);
			}
			logger.info("[bos_dms_recipient_resolve] startRecord() invoked, formNumber={}, labels={}", formNumberLabel, labels);
			
			// Scans every property of the form's main entity type, not just a fixed set of fields.
			String entityNum = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
			DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType(entityNum).getProperties();

			DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(billId, formNumber);

			List<Recipient> recipients = new ArrayList<>(8);
			for (IDataEntityProperty property : properties) {
				if (property instanceof BasedataProp) {
					BasedataProp bdProp = (BasedataProp) property;
					String baseEntityId = bdProp.getBaseEntityId();
					// Operator fields count as bos_user, so asking for "bos_user" also matches
					// operator fields.
					if ("bd_operator".equals(baseEntityId)) {
						baseEntityId = "bos_user";
					}
					if (StringUtils.equals(baseEntityId, bdType)) {
						DynamicObject fieldDy = dy.getDynamicObject(bdProp.getName());
						if (fieldDy != null) {
							// Only filled fields contribute, and "default" limits supplier and
							// customer contacts to their default linkmen.
							List<Recipient> recipient = getRecipient(bdProp, (Long) fieldDy.getPkValue(), "default");
							recipients.addAll(recipient);
						}
					}
				}
			}
			
			// 记录收件人数量
			labels.put("recipientCount", String.valueOf(recipients.size()));
			
			// 记录数据量
			if (record != null) {
				record.setDataCount(recipients.size());
			}
			
			return recipients;
		}
	}

	/**
	 * 通过基础资料读取相应的收件信息
	 * 
	 * @param prop
	 *            基础资料属性
	 * @param pkId
	 *            基础资料ID值
	 * @param range
	 *            通讯录范围
	 * @return 收件信息集合
	 */
	public List<Recipient> getRecipient(BasedataProp prop, Long pkId, String range) {
		// The base recipient carries type, field, display name and id; the branches below add
		// name, contact and email for the types they know, and any other type yields an empty
		// list.
		List<Recipient> recipients = new ArrayList<>();
		String baseEntityId = prop.getBaseEntityId();
		Recipient recipient = new Recipient();
		recipient.setType(baseEntityId);
		recipient.setField(prop.getName());
		recipient.setFieldName(prop.getDisplayName().getLocaleValue());
		recipient.setRecipientId(pkId);

		// 如果是员工类型
		if ("bd_operator".equals(baseEntityId)) {
			recipient.setType("bos_user");
			DynamicObject operatorDy = BusinessDataServiceHelper.loadSingleFromCache(pkId, "bd_operator");
			recipient.setRecipientName(operatorDy.getString("operatorname"));

			DynamicObject userDy = operatorDy.getDynamicObject("operatorid");
			if (userDy != null) {
				userDy = BusinessDataServiceHelper.loadSingleFromCache(userDy.getPkValue(), "bos_user");
				recipient.setContacts(userDy.getString("name"));
				recipient.setEmail(userDy.getString("email"));
				recipients.add(recipient);
			}
		}

		// 如果是用户类型
		if ("bos_user".equals(baseEntityId)) {
			// The check uses the original type, so an operator already handled above never reaches
			// this branch.
			DynamicObject userDy = BusinessDataServiceHelper.loadSingleFromCache(pkId, "bos_user");
			recipient.setRecipientName(userDy.getString("name"));
			recipient.setContacts(userDy.getString("name"));
			recipient.setEmail(userDy.getString("email"));
			recipients.add(recipient);
		}
		// 如果是供应商或客户类型
		else if ("bd_supplier".equals(baseEntityId) || "bd_customer".equals(baseEntityId)) {
			// Suppliers and customers are loaded from their own entity, and their name becomes the
			// recipient name.
			DynamicObject supplierDy = BusinessDataServiceHelper.loadSingleFromCache(pkId, baseEntityId);
			recipient.setRecipientName(supplierDy.getString("name"));

			// Range "all" takes every linkman; any other range, including "default", takes only
			// those flagged as default.
			List<Tuple<String, String>> contacts = getContacts(baseEntityId, pkId, !"all".equals(range));

			if (contacts.size() > 0) {
				// One copy of the base recipient is made per linkman with a non-blank email, with
				// the contact person read back from the JSON in item1.
				contacts.stream().filter(item -> StringUtils.isNotBlank(item.item2)).forEach(item -> {
					Recipient copy = recipient.copy();
					String contactStr = item.item1;
					if (StringUtils.isNotEmpty(contactStr)) {
						copy.setContacts(JSONObject.parseObject(contactStr).getString("recipientcontacts"));
					}
					copy.setEmail(item.item2);
					recipients.add(copy);
				});
			}
			// When no linkman has an email the bare recipient is still returned, so the caller
			// sees the party even though it has no address.
			if (recipients.isEmpty()) {
				recipients.add(recipient);
			}
		}
		return recipients;
	}

	/**
	 * 获取供应商客户信息
	 * 
	 * @param bdType
	 *            客户供应商
	 * @param pkId
	 *            ID值
	 * @param isDefault
	 *            是否默认值
	 * @return 联系人信息集合
	 */
	public List<Tuple<String, String>> getContacts(String bdType, Long pkId, boolean isDefault) {
		// The object is loaded before the type check; only supplier and customer types produce
		// contacts.
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(pkId, bdType);
		if ("bd_supplier".equals(bdType) || "bd_customer".equals(bdType)) {
			return getCustomerContacts(dy, isDefault);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * 获取供应商客户联系人信息
	 * 
	 * @param dy
	 *            供应商客户信息实体
	 * @param isDefault
	 *            是否默认值
	 * @return
	 */
	public List<Tuple<String, String>> getCustomerContacts(DynamicObject dy, boolean isDefault) {
		// Each Tuple holds a JSON string with contact person, family name and given name in item1
		// and the linkman email in item2, which may be blank.
		List<Tuple<String, String>> list = new ArrayList<>();
		DynamicObjectCollection linkEntry = dy.getDynamicObjectCollection("entry_linkman");
		if (CollectionUtils.isNotEmpty(linkEntry)) {
			// With isDefault false every linkman passes; with true only those whose
			// isdefault_linkman is set.
			linkEntry.stream().filter(link -> (!isDefault || link.getBoolean("isdefault_linkman"))).forEach(link -> {
				JSONObject contact = new JSONObject();
				contact.put("recipientcontacts", link.getString("contactperson"));
				contact.put("familyname", link.getString("familyname"));
				contact.put("givenname", link.getString("givenname"));
				String email = link.getString("email");
				list.add(new Tuple<>(contact.toJSONString(), email));
			});
		}
		return list;
	}

	/**
	 * 获取用户默认模版ID信息
	 * 
	 * @param formNumber
	 *            单据标识
	 * @param userId
	 *            用户ID
	 * @return 模板ID
	 */
	public Long getDefaultTplId(String formNumber, Long userId) {
		// A user's saved parameter for this form takes priority over the form's default template.
		Long tplId = null;
		if (userId != null) {
			String userCustParameter = UserParamterServiceHelper.getUserCustParameter(userId, formNumber, "msg_template_email");
			if (StringUtils.isNotBlank(userCustParameter)) {
				// The saved parameter must be numeric text; it is parsed straight to a Long.
				tplId = Long.valueOf(userCustParameter);
			}
		}
		if (tplId == null) {
			// Falls back to the template whose msgentity is this form and which is flagged
			// isdefault; none found returns null.
			DynamicObject tplDy = QueryServiceHelper.queryOne("msg_template_email", "id", new QFilter("msgentity", "=", formNumber).and("isdefault", "=", true).toArray());

			tplId = tplDy == null ? null : tplDy.getLong("id");
		}
		return tplId;
	}

	/**
	 * 渲染邮件内容
	 * 
	 * @param billId
	 *            单据ID
	 * @param formNumber
	 *            单据标识
	 * @param lang
	 *            渲染语言
	 * @param content
	 *            要渲染的内容
	 * @return 渲染后的内容
	 */
	public String parseTplContent(Object billId, String formNumber, String lang, String content) {
		// Null or empty content is returned unchanged without calling the template service.
		if (StringUtils.isEmpty(content)) {
			return content;
		}
		return this.msgTplEntityService.parseTplContent(billId, formNumber, Lang.from(lang), content);
	}

	/**
	 * 渲染邮件完整内容
	 * 
	 * @param sendEmailInfo
	 *            邮件基本信息
	 * @return
	 */
	public OperationResult fullTplContent(SendEmailInfo sendEmailInfo) {
		// 监控
		String formNumber = sendEmailInfo.getForm() != null ? sendEmailInfo.getForm() : "";
		String tplId = sendEmailInfo.getBillId() != null ? String.valueOf(sendEmailInfo.getBillId()) : "";
		Map<String, String> labels = new HashMap<>(4);
		labels.put("formNumber", formNumber);
		labels.put("tplId", tplId);
		
		// The render is timed with a 3000 ms cost threshold; a null record just skips the
		// threshold.
		try (ObserveRecord record = ObserveReporter.startRecord("dms", formNumber, "bos_dms_tpl_render", null, labels)) {
			if (record != null) {
				// 设置阈值为 3000ms
				record.setCostThreshold(3000L);
			}
			logger.info("[bos_dms_tpl_render] startRecord() invoked, formNumber={}, labels={}", formNumber, labels);
			
			OperationResult operationResult = new OperationResult();

			Object billId = sendEmailInfo.getBillId();
			String form = sendEmailInfo.getForm();
			String lang = sendEmailInfo.getLang();
			try {
				ILocaleString msgTpl = sendEmailInfo.getMsgTpl();
				// The template text for the info's language must be present; a missing or empty
				// entry fails before any parsing.
				String localeValue = msgTpl.get(lang);
				if (StringUtils.isEmpty(localeValue)) {
					operationResult.setSuccess(false);
					operationResult.setMessage(ResManager.loadKDString("邮件主题和正文不能为空。", "EmailDomainService_6", "bos-dms-business"));
					return operationResult;
				}
				// The template text is JSON; newer keys title, content and desenscontent are
				// preferred, and emailTitle, emailContent and emailDesenscontent are read when
				// those keys are absent.
				Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(localeValue, Map.class);
				String title = (String) (map.containsKey("title") ? map.get("title") : map.get("emailTitle"));
				String content = (String) (map.containsKey("content") ? map.get("content") : map.get("emailContent"));
				String desenscontent = (String) (map.containsKey("desenscontent") ? map.get("desenscontent") : map.get("emailDesenscontent"));

				// Subject and body are required; the masked body may be missing and is still
				// passed to the renderer.
				if (StringUtils.isEmpty(title)) {
					operationResult.setSuccess(false);
					operationResult.setMessage(ResManager.loadKDString("邮件主题不能为空", "EmailDomainService_7", "bos-dms-business"));
					return operationResult;
				} else if (StringUtils.isEmpty(content)) {
					operationResult.setSuccess(false);
					operationResult.setMessage(ResManager.loadKDString("邮件正文不能为空", "EmailDomainService_8", "bos-dms-business"));
					return operationResult;
				} else {
					sendEmailInfo.setTitle(this.msgTplEntityService.parseTplContent(billId, form, Lang.from(lang), title));
					sendEmailInfo.setContent(this.msgTplEntityService.parseTplContent(billId, form, Lang.from(lang), content));
					// All three rendered strings are written back into sendEmailInfo, which is how
					// sendEmail receives them.
					sendEmailInfo.setDesenscontent(this.msgTplEntityService.parseTplContent(billId, form, Lang.from(lang), desenscontent));
				}

			} catch (Exception e) {

				// Any exception during parsing or rendering becomes a failed result carrying its
				// message instead of being thrown.
				operationResult.setSuccess(false);
				operationResult.setMessage(String.format(ResManager.loadKDString("解析模版内容失败：%1$s", "EmailDomainService_9", "bos-dms-business"), e.getMessage()));
			}
			return operationResult;
		}
	}

	/**
	 * 邮件发送成功后的回调，可由子类实现以更新相关字段
	 * 
	 * @param formNumber
	 *            单据标识
	 * @param billId
	 *            单据ID
	 * @return
	 */
	protected boolean updateSendEmailFile(String formNumber, Object billId) {
		// Subclasses can override this to record the send on the bill; the base version does
		// nothing and returns false.
		return false;
	}

	/**
	 * 获取单据附件信息，包含单据界面的附件面板信息及单据的附件字段信息，即图片与附件
	 * 
	 * @param entityName
	 *            实体标识
	 * @param billId
	 *            单据ID
	 * @return
	 */
	public List<Map<String, Object>> getBillAttachmentInfo(String entityName, Object billId) {
		// Attachment-panel files come first, then files from attachment fields, so on a duplicate
		// URL the panel entry is the one kept.
		List<String> panels = metadataEntityService.getAttachmentPanels(entityName);
		List<Map<String, Object>> attachments = new ArrayList<>();
		for (String panel : panels) {
			List<Map<String, Object>> attachment = AttachmentServiceHelper.getAttachments(entityName, billId, panel, false);
			if (CollectionUtils.isNotEmpty(attachment)) {
				attachments.addAll(attachment);
			}
		}
		// 获取附件类型的字段
		List<String> files = metadataEntityService.getAttachmentFiles(entityName);
		// Each attachment field is a collection whose rows point at the stored file through
		// fbasedataid.
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(billId, entityName);
		for (String file : files) {
			DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection(file);
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				DynamicObject attachObj = dynamicObject.getDynamicObject("fbasedataid");
				Map<String, Object> attachMap = new HashMap<>();

				attachMap.put("description", attachObj.getString("description"));
				attachMap.put("type", attachObj.getString("type"));
				attachMap.put("url", attachObj.getString("url"));
				// Field attachments get a fresh random uid and the current time as both modified
				// and upload time, matching the shape of panel attachment maps.
				attachMap.put("uid", UUID.randomUUID().toString());
				attachMap.put("name", attachObj.getString("name"));
				attachMap.put("size", attachObj.get("size"));
				attachMap.put("lastModified", new Date().getTime());
				attachMap.put("uploadTime", new Date().getTime());
				attachMap.put("status", "success");
				attachments.add(attachMap);
			}
		}
		// url去重
		Map<String, Map<String, Object>> uniqueAttachments = new LinkedHashMap<>();
		// The LinkedHashMap keeps the first entry for each URL in its original order; entries with
		// an empty URL are dropped.
		for (Map<String, Object> att : attachments) {
			String url = (String) att.get("url");
			if (StringUtils.isNotEmpty(url) && !uniqueAttachments.containsKey(url)) {
				uniqueAttachments.put(url, att);
			}
		}
		return new ArrayList<>(uniqueAttachments.values());
	}

	/**
	 * 获取消息对象的各字段对应的附件，并填充消息对象
	 * 
	 * @param attDatas
	 *            附件对象
	 * @param messageAttachment
	 *            消息对象
	 * @return 完整消息对象
	 */
	public MessageAttachment fullMsgAttachmentFiles(List<Map<String, Object>> attDatas, MessageAttachment messageAttachment) {
		// Nothing to add returns the given object as is, which may be null.
		if (CollectionUtils.isEmpty(attDatas)) {
			return messageAttachment;
		}

		// Names and byte arrays are kept in two parallel lists, so each name must be added
		// together with its bytes.
		if (messageAttachment == null) {
			messageAttachment = new MessageAttachment(new ArrayList<>(attDatas.size()), new ArrayList<>(attDatas.size()));
		}

		// 遍历所有附件
		for (Map<String, Object> attData : attDatas) {
			// Entries lacking a URL or a name are skipped.
			String url = (String) attData.get("url");
			String name = (String) attData.get("name");
			if (!StringUtils.isEmpty(url) && !StringUtils.isEmpty(name)) {
				try {
					// 将附件内容读入内存
					try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
						// 尝试从临时文件和附件文件中获取输入流
						InputStream inStream = null;
						try {
							// Temp-file URLs are read from the temp file cache; any other URL must
							// carry a "path" query parameter for the attachment file service.
							if (url.contains("tempfile/download.do?configKey")) {
								inStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
							} else {
								String[] queryParams = new URL(url).getQuery().split("&");

								for (String queryParam : queryParams) {
									String[] p = queryParam.split("=");
									// If several path parameters appear, the stream from the last
									// one is the one read.
									if ("path".equals(p[0])) {
										inStream = FileServiceFactory.getAttachmentFileService().getInputStream(p[1]);
									}
								}
							}

							// No stream means the file cannot be found; continue moves to the next
							// attachment, and the surrounding blocks still close their streams.
							if (inStream == null) {
								logger.error("无法获取附件文件流，跳过附件: {}，URL: {}", name, url);
								continue;
							}
							// The whole file is copied into memory in 8 KB chunks, since the
							// message holds attachments as byte arrays.
							byte[] buffer = new byte[8192];
							int length;
							while ((length = inStream.read(buffer)) != -1) {
								byteArrayOutputStream.write(buffer, 0, length);
							}
						} finally {
							// 确保输入流被关闭
							if (inStream != null) {
								inStream.close();
							}
						}

						// The stream is already closed here; only the buffered bytes are used from
						// this point.
						byte[] bytes = byteArrayOutputStream.toByteArray();
						// 检查附件是否存在
						if (bytes.length < 200) {
							// A reply shorter than 200 bytes is checked for the "file is not
							// exist" text the file service may return in place of content, and
							// such a reply is skipped.
							String content = new String(bytes, StandardCharsets.UTF_8);
							if (content.contains("file is not exist")) {
								logger.error("附件文件不存在，跳过附件: {}，URL: {}", name, url);
								continue;
							}
						}

						// Name and bytes are added together, keeping the two lists aligned.
						messageAttachment.getAttachmentNames().add(name);
						messageAttachment.getAttachments().add(bytes);
					}
				} catch (Exception e) {
					// A failure on one attachment is logged and that attachment is left out; the
					// rest are still processed.
					logger.error("fullMsgAttachmentFiles error:", e);
				}
			}
		}
		return messageAttachment;
	}
}
