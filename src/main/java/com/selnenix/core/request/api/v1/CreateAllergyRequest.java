/*
 * Wraps one Allergy as its only field for creation; the field is null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Allergy;

public class CreateAllergyRequest {

    private Allergy allergy;

    public Allergy getAllergy() {
        return allergy;
    }

    public void setAllergy(Allergy allergy) {
        this.allergy = allergy;
    }

}
