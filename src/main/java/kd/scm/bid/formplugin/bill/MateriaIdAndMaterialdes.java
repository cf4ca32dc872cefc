/*
 * Holds a material's id, description, loaded object, content text and quantity as a value usable
 * as a key in hash-based collections. Two instances are equal when id and description both match;
 * content, num and the object are ignored. hashCode uses the id alone, which stays consistent with
 * equals because equal instances share an id.
 */
package kd.scm.bid.formplugin.bill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class MateriaIdAndMaterialdes {
    protected Long materialId;
    protected String materialIdes;
    protected DynamicObject materialIdObject;
    protected String content;
    protected BigDecimal num;


    public MateriaIdAndMaterialdes(DynamicObject materialIdObject,Long id,String ides,String content,BigDecimal num) {
        this.materialIdes = ides;
        this.materialId = id;
        this.content = content;
        this.num = num;
        this.materialIdObject = materialIdObject;
    }

    public DynamicObject getMaterilIdObject() {
        return materialIdObject;
    }

    public Long getMateriaId(){
        return materialId;
    }
    public String getMateriaIdes(){
        return materialIdes;
    }
    public String getContent() {
        return content;
    }

    public BigDecimal getNum() {
        return num;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // materialId must be non-null: a null id makes hashCode, and equals called on this
        // instance, throw NullPointerException.
        result = 31 * result + materialId.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof MateriaIdAndMaterialdes) {
            return materialId.equals(((MateriaIdAndMaterialdes)obj).materialId) && StringUtils.equals(materialIdes, ((MateriaIdAndMaterialdes)obj).materialIdes);
        }
        return false;
    }
}
