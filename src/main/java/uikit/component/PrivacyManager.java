/*
 * Drives a consent flow for a user agreement and a privacy policy through one shared instance.
 * Each consent is a Boolean loaded lazily from SystemInfo and written back there on every change,
 * so the cache and the stored value stay in step. checkDeclareAndItems opens the agreement dialog
 * first. Agreeing there sends a background request, and only a successful answer leads on to the
 * policy dialog, whose own successful request ends in OnAgreeListener.onAgree. revokeAll sends a
 * different request, clears both consents and restarts at the agreement dialog, and further
 * helpers show feedback dialogs and open the two documents as web pages.
 */
package uikit.component;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrinex.madv.R;

import foundation.api.Api;
import foundation.fds.HttpResult;
import foundation.helper.SystemInfo;

import module.model.BackgroundTaskHelper;
import module.utils.MultiLanguageUtil;

import uikit.component.base.BaseBottomDialog;
import uikit.component.base.BottomTextDialog;

/**
 * 用户协议相关管理类
 */

public class PrivacyManager {

    /**
     * Both consent fields stay null until their getter first runs; null means not yet read, not
     * refused.
     */
    private Boolean mUserAgreementStatus;
    private Boolean mPrivacyPolicyStatus;
    /**
     * Only one listener is held, so setting a new one replaces the old; null is allowed because
     * every call site checks for it.
     */
    private OnAgreeListener mOnAgreeListener;
    /**
     * Created when the class loads; with the private constructor this is the only instance, so all
     * callers share the cached consents and the listener.
     */
    private static final PrivacyManager INSTANCE = new PrivacyManager();

    private PrivacyManager() {
    }

    public static PrivacyManager getInstance() {
        return INSTANCE;
    }

    public void setOnAgreeListener(OnAgreeListener onAgreeListener) {
        this.mOnAgreeListener = onAgreeListener;
    }

    /**
     * Updates the cache and SystemInfo together, so later getter calls and later app runs see the
     * same value.
     */
    public void switchUserAgreementStatus(boolean status) {
        this.mUserAgreementStatus = status;
        SystemInfo.setUserAgreementStatus(status);
    }

    public void switchPrivacyPolicyStatus(boolean status) {
        this.mPrivacyPolicyStatus = status;
        SystemInfo.setPrivacyPolicyStatus(status);
    }

    /**
     * The first call loads from SystemInfo and caches the value; later calls return the cache
     * without reading storage again.
     */
    public boolean getUserAgreementStatus() {
        if (mUserAgreementStatus == null) {
            this.mUserAgreementStatus = SystemInfo.getUserAgreementStatus();
        }
        return this.mUserAgreementStatus;
    }

    public boolean getPrivacyPolicyStatus() {
        if (mPrivacyPolicyStatus == null) {
            this.mPrivacyPolicyStatus = SystemInfo.getPrivacyPolicyStatus();
        }
        return this.mPrivacyPolicyStatus;
    }

    public void disagreeAll() {
        switchUserAgreementStatus(false);
        switchPrivacyPolicyStatus(false);
    }

    public void agreeAll() {
        switchUserAgreementStatus(true);
        switchPrivacyPolicyStatus(true);
    }

    /**
     * Short-circuits, so when the agreement is false the policy value is not loaded at all.
     */
    public boolean isAllOK() {
        return getUserAgreementStatus() && getPrivacyPolicyStatus();
    }

    public interface OnAgreeListener {
        void onRevoke();
        void onAgree();
    }

    /**
     * Asks for confirmation first; only the OK button starts agreePrivacy(3) on a background task
     * behind a loading dialog. On success the listener hears onRevoke before both consents are
     * cleared, then the agreement dialog is shown again, and because the agreement is now false it
     * always appears. On failure only a network error toast is shown and nothing is stored.
     */
    public void revokeAll(final Context context) {
        BottomTextDialog.obtain(context)
                .content(R.string.revoke_user_agreement_hint)
                .contentGravity(Gravity.START)
                .showTitle(false)
                .cancelAble(false)
                .negative(R.string.cancel)
                .positive(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final MyProgressDialog.LoadingDialogProxy progressDialog = new MyProgressDialog.LoadingDialogProxy(context, true);
                        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<HttpResult>() {
                            @Override
                            public HttpResult run() {
                                return Api.getInstance().agreePrivacy(3);
                            }
                        }, new BackgroundTaskHelper.Callback1<HttpResult>() {
                            @Override
                            public void onCall(HttpResult httpResult) {
                                // Closed before the result is checked, so the loading dialog goes
                                // away on failure too.
                                progressDialog.dismiss();
                                if (httpResult.isOk()) {
                                    if (mOnAgreeListener != null) {
                                        mOnAgreeListener.onRevoke();
                                    }
                                    switchUserAgreementStatus(false);
                                    switchPrivacyPolicyStatus(false);
                                    showUserAgreementDialog(context);
                                } else {
                                    ToastUtil.toastShow(R.string.madv_network_error);
                                }
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Whatever button is pressed, the policy consent is cleared first, which makes the later
     * policy dialog actually show. Agree sends agreePrivacy(2) and stores the agreement as the
     * request's success; only on success is this dialog closed and the policy dialog opened, so on
     * failure the user stays here and can press agree again. Disagree leaves this dialog open and
     * shows a notice over it.
     */
    private boolean showUserAgreementDialog(final Context context) {
        return showUserAgreementDialog(context, R.string.declare_and_items_hint_for_privacy, new Func2<PrivacyDialog, Boolean>() {
            @Override
            public void call(final PrivacyDialog dialog, Boolean result) {
                switchPrivacyPolicyStatus(false);
                if (result) {
                    final MyProgressDialog.LoadingDialogProxy progressDialog = new MyProgressDialog.LoadingDialogProxy(context, true);
                    BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<HttpResult>() {
                        @Override
                        public HttpResult run() {
                            return Api.getInstance().agreePrivacy(2);
                        }
                    }, new BackgroundTaskHelper.Callback1<HttpResult>() {
                        @Override
                        public void onCall(HttpResult httpResult) {
                            progressDialog.dismiss();
                            switchUserAgreementStatus(httpResult.isOk());
                            if (httpResult.isOk()) {
                                dialog.dismiss();
                                showPrivacyPolicyDialog(context);
                            } else {
                                ToastUtil.toastShow(R.string.madv_network_error);
                            }
                        }
                    });
                } else {
                    showDisagreeDialog(context);
                }
            }
        });
    }

    /**
     * An information-only notice: the negative button is hidden and it is built with
     * cancelAble(false), leaving OK as the only button.
     */
    private void showDisagreeDialog(Context context) {
        BottomTextDialog.obtain(context)
                .content(R.string.user_agreement_disagree_hint)
                .showTitle(false)
                .cancelAble(false)
                .negativeVisibility(View.GONE)
                .positive(R.string.ok)
                .show();
    }

    /**
     * Agree sends agreePrivacy(1); the callback stores the policy consent as the request's success
     * and, only on success, closes the dialog and calls onAgree. Either button also sets the
     * first-run-or-update flag in SystemInfo at once, before any request returns.
     */
    private boolean showPrivacyPolicyDialog(final Context context) {
        return showPrivacyDialog(context, R.string.declare_and_items_hint_for_first_time, new Func2<PrivacyDialog, Boolean>() {
            @Override
            public void call(final PrivacyDialog dialog, Boolean result) {
                if (result) {
                    final MyProgressDialog.LoadingDialogProxy progressDialog = new MyProgressDialog.LoadingDialogProxy(context, true);
                    BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<HttpResult>() {
                        @Override
                        public HttpResult run() {
                            return Api.getInstance().agreePrivacy(1);
                        }
                    }, new BackgroundTaskHelper.Callback1<HttpResult>() {
                        @Override
                        public void onCall(HttpResult httpResult) {
                            progressDialog.dismiss();
                            switchPrivacyPolicyStatus(httpResult.isOk());
                            if (httpResult.isOk()) {
                                dialog.dismiss();
                                if (mOnAgreeListener != null) {
                                    mOnAgreeListener.onAgree();
                                }
                            } else {
                                ToastUtil.toastShow(R.string.madv_network_error);
                            }
                        }
                    });
                } else {
                    showDisagreeDialog(context);
                }
                // The request above is only started here; its callback records the server's
                // answer, so only a disagree is recorded at this point.
                if (!result) {
                    switchPrivacyPolicyStatus(false);
                }
                SystemInfo.setShowPrivacyStuffDialogForFirstRunOrUpdate(true);
            }
        });
    }

    /**
     * Consent dialog holding a hint text, a tappable link title and a check box that gates the
     * agree button.
     */
    private final class PrivacyDialog extends BaseBottomDialog {
        TextView tvHint;
        TextView tvLinkTitle;
        View ivCheck;

        PrivacyDialog(Context context) {
            super(context);
            positiveTextColorStateList(R.color.selector_color_primary_nd);
        }

        /**
         * Finds the views that content and linkTitle write into, so this must have run before
         * either of them is called.
         */
        @Override
        protected View getContentView() {
            View rootView = LayoutInflater.from(mContext).inflate(R.layout.view_dialog_content_declare_and_items, mContentViewContainer, false);
            tvHint = (TextView) rootView.findViewById(R.id.tv_declare_hint);
            tvLinkTitle = (TextView) rootView.findViewById(R.id.tv_link_title);
            ivCheck = rootView.findViewById(R.id.iv_check);
            // The agree button is only enabled while the check box is selected
            ivCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(!v.isSelected());
                    mTvOk.setEnabled(v.isSelected());
                }
            });
            // Starts disabled, so agree cannot be pressed until the check box has been tapped
            // once; a second tap disables it again.
            mTvOk.setEnabled(false);
            return rootView;
        }

        public PrivacyDialog content(int content) {
            tvHint.setText(content);
            return this;
        }

        PrivacyDialog linkTitle(int title, View.OnClickListener linkListener) {
            tvLinkTitle.setText(title);
            tvLinkTitle.setOnClickListener(linkListener);
            return this;
        }

        boolean isChecked() {
            return ivCheck.isSelected();
        }
    }

    /**
     * With both consents given it calls onAgree at once and shows nothing. Otherwise the agreement
     * dialog is tried; it returns false only when the agreement is already given, and only then is
     * the policy dialog opened directly. Example: agreement true, policy false gives no agreement
     * dialog, then the policy dialog.
     */
    public void checkDeclareAndItems(final Context context) {
        if (isAllOK()) {
            if (mOnAgreeListener != null) {
                mOnAgreeListener.onAgree();
            }
        } else if (!showUserAgreementDialog(context)) {
            showPrivacyPolicyDialog(context);
        }
    }

    /**
     * Shows nothing and returns false when the agreement is already given; otherwise builds a
     * PrivacyDialog and returns true. The dialog neither cancels nor dismisses itself on its
     * buttons, so it stays until agreeAction closes it; both buttons report to agreeAction, as
     * true for agree and false for cancel.
     */
    private boolean showUserAgreementDialog(final Context context, int linkContent, final Func2<PrivacyDialog, Boolean> agreeAction) {
        boolean showing = false;
        if (!getUserAgreementStatus()) {
            showing = true;
            final PrivacyDialog dialog = new PrivacyDialog(context);
            dialog.content(linkContent).linkTitle(R.string.user_agreement, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The cast needs the context given to the dialog to be an Activity; any other
                    // Context throws ClassCastException when the link is tapped.
                    toUserAgreementPage((Activity) context);
                }
            }).title(R.string.declare_and_items).cancelAble(false).dismissOnOkClick(false).dismissOnCancelClick(false)
                    .positive(R.string.agree, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (agreeAction != null) {
                                agreeAction.call(dialog, true);
                            }
                        }

                    })
                    .negative(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (agreeAction != null) {
                                agreeAction.call(dialog, false);
                            }
                        }
                    })
                    .show();
        }
        return showing;
    }


    /**
     * Same as the agreement version, but keyed on the policy consent and linking to the policy
     * page.
     */
    private boolean showPrivacyDialog(final Context context, int linkContent, final Func2<PrivacyDialog, Boolean> agreeAction) {
        boolean showing = false;
        if (!getPrivacyPolicyStatus()) {
            showing = true;
            final PrivacyDialog dialog = new PrivacyDialog(context);
            dialog.content(linkContent).linkTitle(R.string.privacy_policy, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    toPrivacyPolicyPage((Activity) context);
                }
            }).title(R.string.declare_and_items).cancelAble(false).dismissOnOkClick(false).dismissOnCancelClick(false)
                    .positive(R.string.agree, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (agreeAction != null) {
                                agreeAction.call(dialog, true);
                            }
                        }

                    })
                    .negative(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (agreeAction != null) {
                                agreeAction.call(dialog, false);
                            }
                        }
                    })
                    .show();
        }
        return showing;
    }

    /**
     * Calls the callback with true for agree and false for disagree; a null callback is skipped.
     */
    public void showRenderDialog(Context context, final Func1<Boolean> callback) {
        BottomTextDialog.obtain(context)
                .content(R.string.feedback_instruction)
                .title(R.string.reminder)
                .cancelAble(false)
                .positive(
                        R.string.agree,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (callback != null) {
                                    callback.call(true);
                                }
                            }
                        })
                .negative(R.string.disagree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.call(false);
                        }
                    }
                })
                .show();
    }

    /**
     * The page URL comes from MultiLanguageUtil for this activity, and the page title from a
     * string resource.
     */
    private void toUserAgreementPage(Activity activity) {
        String aboutUrl = MultiLanguageUtil.getServerUserAgreement(activity);
        Util.startActivityToWebPage(activity, activity.getString(R.string.madv_protocol_title),
                aboutUrl);
    }

    private void toPrivacyPolicyPage(Activity activity) {
        String urlPrivacy = MultiLanguageUtil.getServerPrivacyItem(activity);
        Util.startActivityToWebPage(activity, activity.getString(R.string.privacy_item),
                urlPrivacy);
    }

    /**
     * Only attaches a click listener; the TextView's text is left to the caller.
     */
    public void setUserAgreementView(final Activity activity, TextView tv) {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toUserAgreementPage(activity);
            }
        });

    }

    public void setPrivacyPolicyView(final Activity activity, TextView tv) {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPrivacyPolicyPage(activity);
            }
        });

    }

    /**
     * Same dialog as showRenderDialog except the negative button, which is labelled cancel here
     * instead of disagree.
     */
    public void showFeedbackDialog(Context context, final Func1<Boolean> callback) {
        BottomTextDialog.obtain(context)
                .content(R.string.feedback_instruction)
                .title(R.string.reminder)
                .cancelAble(false)
                .positive(
                        R.string.agree,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (callback != null) {
                                    callback.call(true);
                                }
                            }
                        })
                .negative(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.call(false);
                        }
                    }
                })
                .show();
    }

}
