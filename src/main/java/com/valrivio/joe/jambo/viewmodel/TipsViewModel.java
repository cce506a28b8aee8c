/*
 * Passes tips through its own repository: updateTips hands over a new list, and getTip returns one
 * string that the repository chooses.
 */
package com.valrivio.joe.jambo.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.valrivio.joe.jambo.utils.MyRepository;

import java.util.List;

public class TipsViewModel extends AndroidViewModel {
    private final MyRepository mRepository;

    public TipsViewModel(Application application) {
        super(application);
        mRepository = new MyRepository(application);
    }

    public void updateTips(List<String> newTips) {
        mRepository.updateTips(newTips);
    }

    public String getTip() {
        return mRepository.getTip();
    }
}
