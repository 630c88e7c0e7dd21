/*
 * Reads where a form keeps its files. getAttachmentPanels gives the keys of the form's attachment
 * panel controls from its form metadata; getAttachmentFiles gives the names of the attachment
 * fields of the form's entity, the base data fields that point at bd_attachment records.
 */
package kd.bos.dms.business.entityservice.basedata;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MetadataEntityService {
    public List<String> getAttachmentPanels(String formNumber) {
        return FormMetadataCache.getFormConfig(formNumber).getControls().entrySet().stream()
                .filter(control -> "attachmentpanel".equals(control.getValue())).map(control -> control.getKey())
                .collect(Collectors.toList());
    }

    public List<String> getAttachmentFiles(String formNumber) {
        String entityNumber = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
        return MetadataServiceHelper.getDataEntityType(entityNumber).getProperties().stream()
                .filter(property -> property instanceof BasedataProp && "bd_attachment".equals(((BasedataProp) property).getBaseEntityId()))
                .map(property -> property.getName()).collect(Collectors.toList());
    }
}
