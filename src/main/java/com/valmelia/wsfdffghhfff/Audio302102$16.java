package com.valmelia.wsfdffghhfff;

final class Audio302102$16 implements AudioRequest.AudioCallbacksListener {
    final Audio302102 audio;
    final AudioItem item;

    Audio302102$16(Audio302102 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.valmelia.wsfdffghhfff.AudioRequest.AudioCallbacksListener
    public final void onResult(AudioResult result) {
        // The result is forwarded with the item captured when this listener was created.
        Audio302102.access$3100(this.audio, this.item, result);
    }

    @Override // com.valmelia.wsfdffghhfff.AudioRequest.AudioCallbacksListener
    public final void onError(String error, int failureType) {
        // For failure types -3 and -1 the message is kept in lastError. -2 and any other value are
        // ignored.
        switch (failureType) {
            case -3:
            case -1:
                this.audio.lastError = error;
                return;
            case -2:
            default:
                return;
        }
    }
}
