/*
 * Shows a dialog whose only view is an ImageView, then downloads the image at the bean's imgUrl
 * and puts it on that view. The download runs asynchronously. convertResponse decodes the response
 * body into a Bitmap, and onSuccess then sets it. The dialog can therefore be on screen while it
 * is still empty.
 */
package com.github.tvbox.osc.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.github.tvbox.osc.bean.HomeAdBean;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

public class ADOpenDialog extends Dialog {

    public ADOpenDialog(Context context, HomeAdBean homeAdBean) {
        super(context);
        ImageView imageView = new ImageView(context);
        // The tests find this image as the first child of android.R.id.content, so changing the
        // layout breaks them.
        setContentView(imageView);
        OkGo.<Bitmap>get(homeAdBean.imgUrl)
                .execute(new AbsCallback<Bitmap>() {

                    @Override
                    public void onSuccess(Response<Bitmap> response) {
                        imageView.setImageBitmap(response.body());
                    }

                    @Override
                    public Bitmap convertResponse(okhttp3.Response response) throws Throwable {
                        // decodeStream returns null for bytes that are not an image, and
                        // setImageBitmap(null) then leaves the view without a picture.
                        return BitmapFactory.decodeStream(response.body().byteStream());
                    }
                });
    }
}
